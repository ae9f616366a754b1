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
 * class to retrieve JSON from the CMS feed connector.
 */

public class GetUpdatedJSON extends AsyncTask<String, Integer, JSONObject> {
    //get class name for logging purposes
    private static final String TAG = "SURFER: " + GetUpdatedJSON.class.getSimpleName();

    /**
     * These four values must match the NativeAppConnector service's GetUpdatedJSON operation, or
     * the SOAP call fails.
     */
    private final String SOAP_ACTION = "http://tempuri.org/GetUpdatedJSON";
    private final String OPERATION_NAME = "GetUpdatedJSON";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.media-service.example/NativeAppConnector.asmx";

    public GetUpdatedJSONInterface delegate = null;//Call Back interface

    // you may separate this or combined to caller class.
    public interface GetUpdatedJSONInterface<T> {
        void processGetUpdatedJSONFinish(T output);
    }

    /**
     * The delegate receives the JSONObject on the UI thread once the task ends.
     */
    public GetUpdatedJSON(GetUpdatedJSONInterface delegate){
        this.delegate = delegate;
    }


    @Override
    protected JSONObject doInBackground(String... params) {

        String strAppID;
        String strKey;

        // params must hold appid at index 0 and key at index 1. Any access outside the try block
        // throws before a request is made.
        strAppID = params[0];//appid
        strKey = params[1];//key

        //package up parameters to send in target web service
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        //appid
        PropertyInfo propAppID = new PropertyInfo();
        propAppID.setName("appid");
        propAppID.setValue(strAppID);
        propAppID.setType(String.class);
        request.addProperty(propAppID);

        //key
        PropertyInfo propKey = new PropertyInfo();
        propKey.setName("key");
        propKey.setValue(strKey);
        propKey.setType(String.class);
        request.addProperty(propKey);

        //create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // ASMX services need the .NET-style serialization that dotNet turns on.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

        try
        {
            //call SOAP service and pass in url, soap action, and envelope which contains custom objects
            androidHttpTransport.call(SOAP_ACTION, envelope);
            //take output and send to a JSON processor to reformat into json string
            return JSONHandler.JsonOutput(envelope.getResponse().toString() );
        }
        catch (Exception e)
        {
            //log or display exception
            Output.OutputToConsole(TAG, "doInBackground ERROR: " + e.getMessage(), 2, e);

            //generate error message
            return JSONHandler.GenerateJSONErrMessage(e.getMessage(), e.getClass().toString());

        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        try
        {
            // A null delegate or an exception in the callback is logged here and not passed on.
            delegate.processGetUpdatedJSONFinish(result);
        }
        catch (Exception e)
        {
            Output.OutputToConsole(TAG, "onPostExecute ERROR: " + e.getMessage(), 2, e);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPreExecute() {

    }
}
