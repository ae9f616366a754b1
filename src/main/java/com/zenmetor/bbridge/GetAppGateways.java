package com.zenmetor.bbridge;

import android.os.AsyncTask;

import com.zenmetor.utils.JSONHandler;
import com.zenmetor.utils.Output;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls the GetAppGateways method of the BBridge web service in the background
 * for the given call sign and access key, and returns the result as a JSON array
 * (null on error) to the delegate.
 */
public class GetAppGateways extends AsyncTask<String, Integer, JSONArray> {

    // debug tag
    private static final String TAG = "SURFER: " + GetAppGateways.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/GetAppGateways";
    private final String OPERATION_NAME = "GetAppGateways";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/BBridge.asmx";

    public GetAppGatewaysInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface GetAppGatewaysInterface<T> {
        void processGetAppGatewaysFinish(final T output);
    }

    // Constructor
    public GetAppGateways(GetAppGatewaysInterface asyncResponse) { delegate = asyncResponse; }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final JSONArray output) {
        try {
            // Delegate exceptions are logged and swallowed.
            delegate.processGetAppGatewaysFinish(output);
        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected JSONArray doInBackground(String... input) {
        JSONArray result;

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

        PropertyInfo p3 = new PropertyInfo();
        p3.setName("pver");
        // A fixed value sent with every request; callers cannot change it.
        p3.setValue("ROG");
        p3.setType(String.class);
        request.addProperty(p3);

        // debugging
        PropertyInfo p5 = new PropertyInfo();
        p5.setName("debug");
        // Always sent as true.
        p5.setValue(true);
        p5.setType(Boolean.class);
        request.addProperty(p5);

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
            result = JSONHandler.JsonOutputAsArray(response.toString());

        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "doInBackground " + errText, 2, ex);

            // Any failure, including a null response, gives the delegate null instead of an error
            // object.
            result = null;
        }

        return result;
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}
}
