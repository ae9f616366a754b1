package com.zenmetor.utils;

import android.util.Log;

/**
 * Writes the app's log lines: level 0 is info, 1 a warning and 2 an error.
 */
public class Output {

    public static void OutputToConsole(String tag, String text, int level, Exception e) {
        switch (level) {
            case 1:
                Log.w(tag, text, e);
                break;
            case 2:
                Log.e(tag, text, e);
                break;
            // Any level other than 1 or 2, negative ones included, logs as info.
            default:
                Log.i(tag, text, e);
                break;
        }
    }
}
