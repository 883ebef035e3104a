/*
 * Loads the timezones.json asset as text and parses it into a JSONArray. readJSONFromAsset returns
 * null on an I/O error, getTimezoneData returns null when parsing fails, and both print the
 * exception.
 */
package com.mellator.smartvueapiclient.model.Helpers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class TimezoneHelper {
    public static JSONArray getTimezoneData(Context context) {
        JSONArray jArray = null;
        try {
            jArray = new JSONArray(readJSONFromAsset(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jArray;
    }

    public static String readJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("timezones.json");
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
