/*
 * Wraps org.json parsing so that malformed input is logged through Output and turned into a
 * sentinel result instead of an exception: null for objects and arrays, -1 for the element count.
 * It also builds a small error object whose count field is -1, so callers can treat it like a
 * failed result.
 */
package com.zenmetor.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler {


    private static final String TAG = "SURFER: " + JSONHandler.class.getSimpleName();

    /**
     * Returns null when the text is not a single valid JSON object, so callers must null-check
     * before reading fields.
     */
    public static JSONObject JsonOutput(String input){
        JSONObject output = null;
        try {
            output = new JSONObject(input);
        }catch(Exception e){
            Output.OutputToConsole(TAG, "JsonOutput ERROR: " + e.getMessage(), 2, e);
            output = null;
        }

        return output;

    }

    public static JSONArray JsonOutputAsArray(String input){
        JSONArray output = null;
        try {
            output = new JSONArray(input);
        }catch(Exception e){
            Output.OutputToConsole(TAG, "JsonOutputAsArray ERROR: " + e.getMessage(), 2, e);
            output = null;
        }

        return output;

    }

    /**
     * Counts the array elements that hold searchKey, for example [{"a":1},{"a":2}] with key "a"
     * gives 2.
     */
    public static Integer JsonGetArrayLength(String input, String searchKey){
        int length = -1;
        try {
            JSONArray inputarray = new JSONArray(input);
            int returnLength = 0;
            for (int j = 0; j < inputarray.length(); j++) {
                // getString throws when an element lacks the key or is not an object, so
                // [{"a":1},{}] returns -1 from the catch rather than a partial count of 1.
                String temp = inputarray.getJSONObject(j).getString(searchKey);
                if (temp != null) {returnLength++;}
            }
            length = returnLength;
        }catch(Exception e){
            Output.OutputToConsole(TAG, "JsonGetArrayLength ERROR: " + e.getMessage(), 2, e);
            length = -1;
        }

        return length;

    }

    /**
     * With a null errDesc or errCode, put removes that mapping, so the key is simply absent from
     * the result.
     */
    public static JSONObject GenerateJSONErrMessage(String errDesc, String errCode){
        JSONObject jsonErrMessage = new JSONObject();
        try {
            jsonErrMessage.put("count",-1);
            jsonErrMessage.put("err",errDesc);
            jsonErrMessage.put("errcode",errCode);
            return jsonErrMessage;
        } catch (JSONException e) {
            Output.OutputToConsole(TAG, "GenerateJSONErrMessage ERROR: " + e.getMessage(), 2, e);
            return null;
        }
    }

}
