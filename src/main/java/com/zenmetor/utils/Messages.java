package com.zenmetor.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message to the user in an alert, with its code as the title.
 */
public class Messages {

    private static final String TAG = "SURFER: " + Messages.class.getSimpleName();

    public static void ShowAlert(Context context, String message, String code) {
        Output.OutputToConsole(TAG, "ShowAlert " + code + ": " + message, 1, null);
        try {
            new AlertDialog.Builder(context)
                    .setTitle("Error " + code)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            // a context that is not a shown activity cannot host the alert; the log line stays
            Output.OutputToConsole(TAG, "ShowAlert ERROR: " + e.getMessage(), 2, e);
        }
    }
}
