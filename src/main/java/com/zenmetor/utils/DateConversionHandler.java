/*
 * Parses an ISO-style date-time string without a zone and re-renders only its clock time in
 * 12-hour form, returning null instead of throwing when parsing fails.
 */
package com.zenmetor.utils;

import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;

import java.text.ParseException;
import java.util.Date;

public class DateConversionHandler {

    private static final String TAG = "SURFER: " + DateConversionHandler.class.getSimpleName();

    public static String FromSqltoTime(String input){
        String output = null;
        try {
            DateFormat f1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = f1.parse(input);
            // Uses the default locale, so a value whose time part is 14:05:00 becomes 02:05 PM in
            // an English locale.
            DateFormat formatter = new SimpleDateFormat("hh:mm a");
            output = formatter.format(date);
        } catch (ParseException e) {
            Output.OutputToConsole(TAG, "FromSqltoTime ERROR: " + e.getMessage(), 2, e);
            output = null;
        }
        return output;
    }
}
