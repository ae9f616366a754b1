package com.zenmetor.bbridge;

import android.os.AsyncTask;

import com.zenmetor.utils.Output;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the CheckEncoderStatus method of the BBridge web service in the background
 * for the given call sign and returns the response text to the delegate.
 */
public class CheckEncoderStatus extends AsyncTask<String, Integer, String> {

    // debug tag
    private static final String TAG = "SURFER: " + CheckEncoderStatus.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/CheckEncoderStatus";
    private final String OPERATION_NAME = "CheckEncoderStatus";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/BBridge.asmx";

    public CheckEncoderStatusInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface CheckEncoderStatusInterface<T> {
        void processCheckEncoderStatusFinish(final T output);
    }

    // Constructor
    public CheckEncoderStatus(CheckEncoderStatusInterface asyncResponse) {
        delegate = asyncResponse;
    }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final String output) {
        try {
            // Delegate failures, including a null delegate, are logged and swallowed.
            delegate.processCheckEncoderStatusFinish(output);
        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected String doInBackground(String... input) {
        String result = "";

        try {
            // Only the first input is used as the call sign; calling with no arguments throws and
            // falls through to the outer catch.
            String call = input[0];

            // Create SOAP object
            SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

            // Add parameters to the request
            PropertyInfo p1 = new PropertyInfo();
            p1.setName("call");
            p1.setValue(call);
            p1.setType(String.class);
            request.addProperty(p1);

            // Envelope
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Uses .NET-style encoding so the request matches the service's expected parameter
            // layout.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // Set up connection
            HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

            Object response;
            try {
                // Make the connection
                androidHttpTransport.call(SOAP_ACTION, envelope);

                // Get the response into SOAP object
                response = envelope.getResponse();

            } catch (Exception ex) {
                // The failure text stands in for the response, so the delegate always gets a
                // string, never null, from this branch.
                response = ex.toString();
                String errText = "ERROR 1: " + ex.getMessage();
                Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);
            }

            // A null response throws here and is reported through the outer catch as exception
            // text.
            result = response.toString();

        } catch (Exception ex) {
            String errText = "ERROR 2: " + ex.getMessage();
            Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);
            result = ex.toString();
        }

        return result;
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}

}
