package com.zenmetor.bbridge;

import android.os.AsyncTask;

import com.zenmetor.utils.Output;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the GetListenerIP method of the BBridge web service in the background
 * and returns the response text to the delegate.
 */
public class GetListenerIP extends AsyncTask<String, Integer, String> {

    // debug tag
    private static final String TAG = "SURFER: " + GetListenerIP.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/GetListenerIP";
    private final String OPERATION_NAME = "GetListenerIP";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/BBridge.asmx";

    public GetListenerIPInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface GetListenerIPInterface<T> {
        void processGetListenerIPFinish(final T output);
    }

    // Constructor
    public GetListenerIP(GetListenerIPInterface asyncResponse) {
        delegate = asyncResponse;
    }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final String output) {
        try {
            // Delegate exceptions are logged and swallowed.
            delegate.processGetListenerIPFinish(output);
        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected String doInBackground(String... input) {
        // Create SOAP object
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        // Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Uses .NET-style encoding to match the service; the request carries no parameters, and
        // the task's input is ignored.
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
            // The exception text replaces the response, so the delegate receives an error string
            // rather than null.
            response = ex.toString();
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);
        }

        // Not inside the try, so a null response from the service throws here and the task ends
        // without calling the delegate.
        return response.toString();
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}
}
