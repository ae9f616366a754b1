/*
 * Sends one ad report to the BBridge SOAP service off the main thread and hands back the reply as
 * text. The caller passes AdReportingRecord objects to execute, but doInBackground reads only the
 * first. It copies nine of that record's fields into a SoapObject request, wraps the request in a
 * SOAP 1.1 envelope and posts it with HttpTransportSE. The reply, or the text of any exception,
 * becomes the result string. onPostExecute then gives that string to the delegate set in the
 * constructor, on the UI thread. Exceptions are logged through Output and turned into text rather
 * than rethrown.
 */
package com.zenmetor.bbridge;

import android.os.AsyncTask;

import com.zenmetor.utils.Output;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the AdReporting method of the BBridge web service in the background
 * and returns the response text to the delegate.
 *
 * Optional fields of the record:
 *     "click",
 *     "rtype",
 *     "success",
 *     "requestonly",
 *     "errmsg",
 *     "debug"
 */
public class AdReporting extends AsyncTask<AdReportingRecord, Integer, String> {

    // debug tag
    private static final String TAG = "SURFER: " + AdReporting.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/AdReporting";
    private final String OPERATION_NAME = "AdReporting";
    /**
     * The namespace and operation name together name the request element that the service matches.
     */
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/BBridge.asmx";

    /**
     * Read only in onPostExecute; if it is null there, the resulting NullPointerException is
     * caught and logged, so the result is silently dropped.
     */
    public AdReportingInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface AdReportingInterface<T> {
        void processAdReportingFinish(final T output);
    }

    // Constructor
    public AdReporting(AdReportingInterface asyncResponse) {
        delegate = asyncResponse;
    }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final String output) {
        try {
            delegate.processAdReportingFinish(output);
        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected String doInBackground(AdReportingRecord... record) {
        // Replaced below on every Exception path, by either the reply text or an exception's text.
        String result = "";

        // The outer try also covers request building, so an empty argument array
        // (ArrayIndexOutOfBoundsException on record[0]) still returns that exception's text.
        try {
            // Create SOAP object
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            // Add parameters to the request
            PropertyInfo p1 = new PropertyInfo();
            // Only record[0] is sent; any further records passed to execute are ignored.
            p1.setName("call");
            p1.setValue(record[0].call);
            p1.setType(String.class);
            request.addProperty(p1);

            PropertyInfo p2 = new PropertyInfo();
            p2.setName("accesskey");
            p2.setValue(record[0].accesskey);
            p2.setType(String.class);
            request.addProperty(p2);

            PropertyInfo p3 = new PropertyInfo();
            p3.setName("adid");
            p3.setValue(record[0].adid);
            p3.setType(Integer.class);
            request.addProperty(p3);

            PropertyInfo p4 = new PropertyInfo();
            p4.setName("vid");
            p4.setValue(record[0].vid);
            p4.setType(Integer.class);
            request.addProperty(p4);

            // Properties are written in the order they are added, so success goes out before
            // rtype, not in the order listed in the class comment.
            PropertyInfo p5a = new PropertyInfo();
            p5a.setName("success");
            p5a.setValue(record[0].success);
            p5a.setType(String.class);
            request.addProperty(p5a);

            PropertyInfo p5 = new PropertyInfo();
            p5.setName("rtype");
            p5.setValue(record[0].rtype);
            p5.setType(Integer.class);
            request.addProperty(p5);

            PropertyInfo p6 = new PropertyInfo();
            p6.setName("click");
            p6.setValue(record[0].click);
            p6.setType(Integer.class);
            request.addProperty(p6);

            PropertyInfo p7 = new PropertyInfo();
            p7.setName("requestonly");
            p7.setValue(record[0].requestonly);
            p7.setType(Boolean.class);
            request.addProperty(p7);

            PropertyInfo p8 = new PropertyInfo();
            p8.setName("errmsg");
            p8.setValue(record[0].errmsg);
            p8.setType(String.class);
            request.addProperty(p8);

            PropertyInfo p9 = new PropertyInfo();
            p9.setName("debug");
            p9.setValue(record[0].debug);
            p9.setType(Boolean.class);
            request.addProperty(p9);

            // Envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 serialize the request in the form an ASP.NET web service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // Set up connection
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

            Object response;
            // Transport or response failures are caught here, so response becomes the exception's
            // text, for example "java.net.SocketTimeoutException: ..." instead of a SOAP reply.
            try {
                // Make the connection
                androidHttpTransport.call(SOAP_ACTION, envelope);
                // Get the response into SOAP object
                response = envelope.getResponse();

            } catch (Exception ex) {
                response = ex.toString();
                String errText = "ERROR 1: " + ex.getMessage();
                Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);
            }

            // If getResponse returned null, this line throws a NullPointerException, which the
            // outer catch turns into the result text.
            result = response.toString();

        } catch (Exception ex) {
            String errText = "ERROR 2: " + ex.getMessage();
            Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);
            // The caller cannot tell this error text from a real reply except by its content.
            result = ex.toString();
        }

        return result;
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}

}
