/*
 * Keeps application settings as one JSON object in the private internal file app.json. Saving
 * replaces the whole file with pretty-printed JSON. Reading loads the whole file and returns one
 * key's string value. Failures are logged through Output rather than thrown, so a read never
 * throws for a missing file or bad JSON and gives the empty string instead. The existence check
 * and delete resolve the same internal path that open and save use.
 */
package com.zenmetor.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zenmetor.core.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SettingsFileHandler {

    private static final String TAG = "SURFER: " + JSONHandler.class.getSimpleName();

    private static final String SETTINGS_FILENAME = "app.json";

    /**
     * Returns the value as a string, or the empty string when the file, the key or valid JSON is
     * missing, so an empty stored value looks the same as a missing one.
     */
    public static String GetSettingsKey(Context context, String keyName){
        String result = "";
        //check file exists
        if (CheckSettingsFileExists(context)){
            //read settings file
            StringBuffer stringBuffer = new StringBuffer("");
            FileInputStream fileInputStream;
            try {
                fileInputStream = context.openFileInput(SETTINGS_FILENAME);
                // The reader decodes the file as UTF-8 and closes it when done.
                try (InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8)) {
                    int read;
                    // read returns one decoded character code, or -1 at end of stream, so the loop
                    // rebuilds the file text one character at a time.
                    while ((read = reader.read()) != -1) {
                        stringBuffer.append((char) read);
                    }
                } catch (IOException e) {
                    Output.OutputToConsole(TAG, "GetSettingsKey ERROR 1: " + e.getMessage(), 2, e);
                }
            } catch (FileNotFoundException e) {
                Output.OutputToConsole(TAG, "GetSettingsKey ERROR 2: " + e.getMessage(), 2, e);
            }
            // If opening or reading failed, the buffer is empty or partial, and the parse below
            // then falls back to the empty result.
            String settingsData = new String(stringBuffer);
            //json decode output of settings file
            if (!TextUtils.isEmpty(settingsData)){
                try {
                    JSONObject json = new JSONObject(settingsData);
                    if (json.has(keyName)){
                        // On Android, getString also returns non-string values such as numbers and
                        // booleans in string form.
                        result = json.getString(keyName);
                    }
                    else{
                        result = "";
                    }
                } catch (Exception e) {
                    Output.OutputToConsole(TAG, "GetSettingsKey ERROR 3: " + e.getMessage(), 2, e);
                }
            }
            else{
                result = "";
            }
        }
        else{
            // A missing file shows an alert with code SF01 to the user, so the context must be
            // able to display one.
            Messages.ShowAlert(context, context.getString(R.string.err_msg_settings_file_missing), "SF01");
            result = "";
        }
        return result;
    }

    public static void SaveSettingsFileToInternalStorage(JSONObject jsonoutput, Context context){

        //convert JSON to string file
        String buffer = "";
        try {
            // Indents nested levels by four spaces; if this fails, an empty string is still
            // written below, leaving an empty file that later reads treat as having no keys.
            buffer = jsonoutput.toString(4); //for human reading, add the "size " parameter for the number of spaces
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "SaveSettingsFileToInternalStorage ERROR 1: " + e.getMessage(), 2, e);
            buffer = "";
        }

        // Write file
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing contents and keeps the file readable only by this
            // app.
            fos = context.openFileOutput (SETTINGS_FILENAME, Context.MODE_PRIVATE);
            fos.write (buffer.getBytes (StandardCharsets.UTF_8));
            Output.OutputToConsole(TAG, "Settings file saved OK", 0,null);
        } catch (Exception e) {
            Output.OutputToConsole(TAG, "SaveSettingsFileToInternalStorage ERROR 2: " + e.getMessage(), 2, e);
        } finally {
            // Closes the stream whether or not the write succeeded; fos stays null when
            // openFileOutput itself threw.
            try {
                if (fos != null) {
                    fos.close ();
                }
            } catch (IOException e) {
                Output.OutputToConsole(TAG, "SaveSettingsFileToInternalStorage ERROR 3: " + e.getMessage(), 2, e);
            }
        }
    }


    public static Boolean CheckSettingsFileExists(Context context){
        // getFileStreamPath points to the same directory that openFileInput and openFileOutput
        // use, so this matches the file that is read and saved.
        Boolean result = context.getFileStreamPath(SETTINGS_FILENAME).exists();
        Output.OutputToConsole(TAG, "CheckSettingsFileExists: " + result.toString(), 0,null);
        return result;
    }

    public static Boolean DeleteSettingsFile(Context context){
        Boolean result = false;
        try {
            // File.delete returns false rather than throwing when the file does not exist.
            result = context.getFileStreamPath(SETTINGS_FILENAME).delete();
            Output.OutputToConsole(TAG, "DeleteSettingsFile: " + result.toString(), 0,null);
        } catch (Exception e) {
            result = false;
            Output.OutputToConsole(TAG, "DeleteSettingsFile ERROR: " + e.getMessage(), 2, e);
        }
        return result;
    }

}
