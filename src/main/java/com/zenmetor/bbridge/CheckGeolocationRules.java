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
 * Calls the CheckGeolocationRules method of the NativeAppConnector web service in the
 * background for the given station and key, and returns the result as JSON to the delegate.
 */
public class CheckGeolocationRules extends AsyncTask<String, Integer, JSONObject> {

    // debug tag
    private static final String TAG = "SURFER: " + CheckGeolocationRules.class.getSimpleName();

    // Properties
    private final String SOAP_ACTION = "http://tempuri.org/CheckGeolocationRules";
    private final String OPERATION_NAME = "CheckGeolocationRules";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.radio-service.example/NativeAppConnector.asmx";

    public CheckGeolocationRulesInterface delegate = null;

    /**
     * Your class must implement this, it's used to return the data to your main thread
     */
    public interface CheckGeolocationRulesInterface<T> {
        void processCheckGeolocationRulesFinish(final T output);
    }

    // Constructor
    public CheckGeolocationRules(CheckGeolocationRulesInterface asyncResponse) {
        delegate = asyncResponse;
    }

    // Pre Execute
    @Override
    protected void onPreExecute() {}

    // Post Execute - return the result
    @Override
    protected void onPostExecute(final JSONObject output) {
        try {
            // Delegate exceptions are logged and not rethrown.
            delegate.processCheckGeolocationRulesFinish(output);
        } catch (Exception ex) {
            String errText = "ERROR: " + ex.getMessage();
            Output.OutputToConsole(TAG, "onPostExecute " + errText, 2, ex);
        }
    }

    // Do in background
    @Override
    protected JSONObject doInBackground(String... input) {
        JSONObject result;

        // Expects two inputs, station then key; fewer throws before the try, so the task fails
        // with no delegate callback.
        String station = input[0];
        String key = input[1];

        // Create SOAP object
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        // Add parameters to the request
        PropertyInfo p1 = new PropertyInfo();
        p1.setName("station");
        p1.setValue(station);
        p1.setType(String.class);
        request.addProperty(p1);

        PropertyInfo p2 = new PropertyInfo();
        p2.setName("key");
        p2.setValue(key);
        p2.setType(String.class);
        request.addProperty(p2);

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

            // Failures return an error object built from the exception, not null, so the delegate
            // always receives a JSONObject from this path.
            result = JSONHandler.GenerateJSONErrMessage(ex.getMessage(), ex.getClass().toString());
        }

        return result;
    }

    // Progress update
    @Override
    protected void onProgressUpdate(Integer... values) {}

}
