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
 * class to retrieve the playlist as JSON from the BBridge SOAP service.
 */

public class GetPlaylistCV extends AsyncTask<String, Integer, JSONArray> {
    //get class name for logging purposes
    private static final String TAG = "SURFER: " + GetPlaylistCV.class.getSimpleName();

    /**
     * The action URI, namespace and operation name must match the ones the ASMX service publishes
     * for GetPlaylistCV, or the server rejects the call.
     */
    private final String SOAP_ACTION = "http://tempuri.org/GetPlaylistCV";
    private final String OPERATION_NAME = "GetPlaylistCV";
    private final String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    private final String SOAP_ADDRESS = "https://www.media-service.example/BBridge.asmx";

    public GetPlaylistCVInterface delegate = null;//Call Back interface

    // you may separate this or combined to caller class.
    public interface GetPlaylistCVInterface<T> {
        void processGetPlaylistCVFinish(T output);
    }

    /**
     * The delegate is stored as a raw interface type, so any GetPlaylistCVInterface can receive
     * the JSONArray result.
     */
    public GetPlaylistCV(GetPlaylistCVInterface delegate){
        this.delegate = delegate;
    }


    @Override
    protected JSONArray doInBackground(String... params) {

        String strCall;
        String strAccessKey;
        // Only call and accesskey come from the caller; the list size of 15 and the debug flag of
        // true are sent the same on every request.
        Integer intSonglistCount = 15;
        Boolean bolDebug = true;

        // Callers must pass at least two strings, call first and accesskey second; fewer throws
        // ArrayIndexOutOfBoundsException on the background thread.
        strCall = params[0];//call
        strAccessKey = params[1];//accessKey

        //package up parameters to send in target web service
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME);

        //call
        PropertyInfo propCall = new PropertyInfo();
        propCall.setName("call");
        propCall.setValue(strCall);
        propCall.setType(String.class);
        request.addProperty(propCall);

        //accessKey
        PropertyInfo propAccessKey = new PropertyInfo();
        propAccessKey.setName("accesskey");
        propAccessKey.setValue(strAccessKey);
        propAccessKey.setType(String.class);
        request.addProperty(propAccessKey);

        //intSonglistCount
        PropertyInfo propIntSonglistCount = new PropertyInfo();
        propIntSonglistCount.setName("songlistcount");
        propIntSonglistCount.setValue(intSonglistCount);
        propIntSonglistCount.setType(Integer.class);
        request.addProperty(propIntSonglistCount);

        //bolDebug
        PropertyInfo propBolDebug = new PropertyInfo();
        propBolDebug.setName("debug");
        propBolDebug.setValue(bolDebug);
        propBolDebug.setType(Boolean.class);
        request.addProperty(propBolDebug);

        //create envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Setting dotNet makes ksoap2 write the request the way an ASMX (.NET) service expects to
        // read it.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);

        Object oeRes;

        try
        {
            //call SOAP service and pass in url, soap action, and envelope which contains custom objects
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // getResponse returns the first property of the response body; that value is turned
            // into a string for the JSON handler.
            oeRes = envelope.getResponse();

        }
        catch (Exception e)
        {
            //get exception description (class name and message)
            String strClassName = e.toString();
            //log or display exception
            Output.OutputToConsole(TAG, "doInBackground ERROR: " + e.getMessage(), 2, e);

            //pass in exception description instead of the response
            oeRes = strClassName;
        }

        //take output and send to a JSON processor to reformat into json string
        return JSONHandler.JsonOutputAsArray(oeRes.toString() );
    }

    @Override
    protected void onPostExecute(JSONArray result)
    {
        try
        {
            // Runs on the UI thread. If delegate is null, the NullPointerException is caught and
            // logged and no callback happens.
            delegate.processGetPlaylistCVFinish(result);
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
