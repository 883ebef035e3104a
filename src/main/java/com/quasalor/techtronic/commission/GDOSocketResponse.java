package com.quasalor.techtronic.commission;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talmedor.Constants;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom handler for responses from the GDO.  Cleans up malformed JSON responses.
 */
public class GDOSocketResponse {

    /**
     * Instances are built per message, so the response map and cleaned text below are never shared
     * between messages.
     */
    private final String TAG = "GDOSocketResponse";

    private Map<String, Object> response;
    private String json;

    /**
     * type is compared with GDOSocket.ResponseType ordinals. JSON text is cleaned and parsed into
     * a map; any other text is kept raw under the "value" key. The json field is set only for JSON
     * input.
     */
    public GDOSocketResponse(String json, int type) throws JsonSyntaxException {

        Log.d(TAG, "JSON: " + json);

        if (type == GDOSocket.ResponseType.JSON.ordinal()) {

            this.json = cleanResponse(json);

            Log.d(TAG, "Cleaned JSON: " + this.json);

            try {
                Type mapType = new TypeToken<Map<String, Object>>(){}.getType();
                // Gson maps JSON numbers into a Map<String, Object> as Double. If parsing throws,
                // the exception is printed and thrown on, so no response without a map is made.
                response = Constants.gson.fromJson(this.json, mapType);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        else {
            response = new HashMap<>();
            response.put("value", json);
        }
    }

    /**
     * Gets the name property of the response object.
     *
     * @return The value of the name property.
     */
    public String getName() {
        return (String)response.get("name");
    }

    /**
     * Gets the ID property of the response object.
     *
     * @return The value of the ID property.
     */
    public int getId() {
        // The cast is to Double, not Integer, because of how Gson parsed the map; intValue()
        // truncates, so an id of 7 arrives as 7.0 and returns 7.
        return ((Double)response.get("id")).intValue();
    }

    /**
     * Gets the method property of the response object.  This may be an empty string if the
     * response from the GDO does not match this pattern.
     *
     * @return The value of the method property.  Empty string if not present.
     */
    public String getMethod() {

        if (response.containsKey("method")) {
            return (String)response.get("method");
        }
        else {
            return "";
        }

    }

    /**
     * Gets the value property of the response object.  Use the method property to determine how
     * to parse the value object into the proper object type.
     *
     * @return The value of the value property.
     */
    public Object getValue() {
        return response.get("value");
    }

    /**
     * Searches the JSON response object for scanned networks data.
     *
     * @return Array of scanned networks from device (does not necessarily indicate failure if empty)
     */
    public ArrayList<GDOScannedNetwork> getScannedNetworks() {

        if (Constants.DEBUG) {
            Log.d(TAG, "Networks JSON: " + json);
        }

        ArrayList<GDOScannedNetwork> networks;

        networks = new ArrayList<GDOScannedNetwork>();

        try {
            // Parses the cleaned text again with org.json instead of reading the Gson map.
            // optString gives "" for any missing field.
            JSONObject deviceResponse = new JSONObject(this.json);

            JSONArray networkArray = deviceResponse.optJSONArray("result");

            for (int k = 0; networkArray != null && k < networkArray.length(); k++) {
                JSONObject obj = networkArray.getJSONObject(k);

                String ssidString = obj.optString("ssid");
                String rssi = obj.optString("rssi");
                String security = obj.optString("sec");
                String bssid = obj.optString("bssid");

                GDOScannedNetwork newNetwork = new GDOScannedNetwork(ssidString, rssi,
                        security, bssid);

                networks.add(newNetwork);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return networks;
    }

    /**
     * Parses the current response object for attributes specific to GDO device info.
     *
     * @return GDOCommissionData created from response object, null on error.
     */
    public GDOCommissionData getDeviceInfo() {

        GDOCommissionData deviceInfo;

        deviceInfo = null;

        try {

            if (Constants.DEBUG) {
                Log.d(TAG, "Creating GDO Commission Data from: " + response);
            }

            // optString turns non-string fields into text, so a numeric portCount of 2 becomes
            // "2". Returns null when the JSON fails to parse or has no result object.
            JSONObject json = new JSONObject(this.json);
            JSONObject result = json.optJSONObject("result");
            if (result == null) {
                return null;
            }

            // Obtain Varname
            String varName = result.optString("varName");

            // Obtain MAC address
            String macAddress = result.optString("macAddress");

            // Obtain Type Name
            String typeName = result.optString("deviceTypeVarName");

            // Obtain Type Version
            String typeVersion = result.optString("deviceTypeVersion");

            // Obtain Transform Name
            String transformName = result.optString("transformName");

            // Obtain Transform Version
            String transformVersion = result.optString("transformVersion");

            // Obtain Port Count
            String portCount = result.optString("portCount");

            // Obtain Serial Number
            String serialNumber = result.optString("serialNumber");

            // Obtain App Version
            String appVersion = result.optString("appVersion");

            // Obtain NWP Version
            String networkVersion = result.optString("nwpVersion");

            deviceInfo = new GDOCommissionData(varName, macAddress, typeName, typeVersion,
                    transformName, transformVersion, portCount, serialNumber, appVersion,
                    networkVersion);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

    /**
     * Escapes stray quotes that follow a space inside values of the response string.
     * Quotes at the very start or end of the string are dropped.
     *
     * @param string Input string possibly containing unescaped quotes
     * @return String with stray quotes escaped
     */
    private String cleanResponse(String string) {
        String cleaned;

        cleaned = "";

        for (int k = 0; k < string.length(); k++) {

            char character = string.charAt(k);

            // A quote is escaped only when it follows a space that is not itself after a comma or colon,
            // and neither neighbor is one of , { : \ before it or , } : after it. In {"m":"say
            // "hi"} the quote before hi becomes \".
            if (character == '\"') {

                // Checking the ends first keeps the k-1 and k+1 lookups inside the string.
                if (k == 0 || k == (string.length() - 1)) {
                    continue;
                }

                char previous = string.charAt(k-1);
                char next = string.charAt(k+1);
                char backslash = '\\';

                if ((previous == ',' || previous == '{' || previous == ':' || previous == backslash || next == ','
                        || next == '}' || next == ':') || (previous != ' ' || string.charAt(k-2) == ',' || string.charAt(k-2) == ':')) {

                    cleaned += character;
                    continue;
                }

                cleaned += backslash;
                cleaned += character;
            }
            else {
                cleaned += character;
            }
        }

        return cleaned;
    }

    @Override
    public String toString() {
        return json;
    }
}
