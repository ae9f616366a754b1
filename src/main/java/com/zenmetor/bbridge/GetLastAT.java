package com.zenmetor.bbridge;

import android.os.AsyncTask;

import com.zenmetor.utils.JSONHandler;
import com.zenmetor.utils.Output;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the GetLastAT method of the BBridge web service in the background
 * for the given call sign and access key, and returns the result as JSON to the delegate.
 */
public class GetLastAT extends AsyncTask<String, Integer, JSONObject> {

    // debug tag
    private static final String TAG = "SURFER: " + GetLastAT.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/GetLastAT";
    private final String OPERATION_NAME = "GetLastAT";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/BBridge.asmx";

    public GetLastATInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface GetLastATInterface<T> {
        void processGetLastATFinish(final T output);
    }

    // Constructor
    public GetLastAT(GetLastATInterface asyncResponse) { delegate = asyncResponse; }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final JSONObject output) {
        try {
            // Logs the full result at level 0 before handing it to the delegate.
            Output.OutputToConsole(TAG, "onPostExecute result: " + output, 0, null);

            delegate.processGetLastATFinish(output);

        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected JSONObject doInBackground(String... input) {
        JSONObject result;

        // Expects call sign then access key; missing inputs throw before the try and the delegate
        // is never called.
        String call = input[0];
        String accessKey = input[1];

        // Create SOAP object
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        // Properties
        PropertyInfo p1 = new PropertyInfo();
        p1.setName("call");
        p1.setValue(call);
        p1.setType(String.class);
        request.addProperty(p1);

        PropertyInfo p2 = new PropertyInfo();
        p2.setName("accesskey");
        p2.setValue(accessKey);
        p2.setType(String.class);
        request.addProperty(p2);

        // This property is built but never added to the request, so no debug flag is sent.
        PropertyInfo p3 = new PropertyInfo();
        p3.setName("debug");
        p3.setValue(true);
        p3.setType(Boolean.class);

        // Envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Uses .NET-style encoding so the parameter names match the service.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // Set up connection
        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

        try {
            // Make the connection
            androidHttpTransport.call(SOAP_ACTION, envelope);

            // Get the response into SOAP object
            final Object response = envelope.getResponse();

            // Convert the response to JSON
            result = JSONHandler.JsonOutput(response.toString());

        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);

            // Failures return an error object built from the exception, so the delegate always
            // gets a JSONObject from this path.
            result = JSONHandler.GenerateJSONErrMessage(ex.getMessage(), ex.getClass().toString());
        }

        return result;
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}
}
