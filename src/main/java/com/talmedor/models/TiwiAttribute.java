/*
 * Holds one attribute from a notification: its name, the raw text of its value, and its lastSet
 * time, with typed readers for the value. If the JSON fails to parse, the value stays null and
 * lastSet stays 0.
 */
package com.talmedor.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TiwiAttribute {

    private String attributeName;
    private String valueString;
    private long lastSet;

    public TiwiAttribute( String rawAttribute, String jsonString ){
        // Keeps the text after the first dot, so "door.state" becomes "state". With no dot,
        // indexOf gives -1, so the whole key is kept.
        attributeName = rawAttribute.substring( rawAttribute.indexOf(".") + 1 );
        try {
            JSONObject jsonObject = new JSONObject( jsonString );
            valueString = jsonObject.optString( "value" );
            // This runs after the value is read, so a missing lastSet keeps the value but leaves
            // lastSet at 0.
            lastSet = jsonObject.getLong( "lastSet" );
        } catch ( JSONException e1 ) {
            e1.printStackTrace();
        }

    }

    public String getAttributeName(){
        return attributeName;
    }

    public int getIntValue(){
        try {
            // A null or non-numeric value makes parseInt throw NumberFormatException, so 0 is
            // returned.
            return Integer.parseInt( valueString );
        } catch ( NumberFormatException e ) {
            e.printStackTrace();
            return 0;
        }
    }

    public long getLongValue(){
        try {
            return Long.parseLong( valueString );
        } catch ( NumberFormatException e ) {
            e.printStackTrace();
            return 0;
        }
    }

    public boolean getBooleanValue(){
        return Boolean.parseBoolean( valueString );
    }

    public String getStringValue(){
        return valueString;
    }

    public long getLastSet(){
        return lastSet;
    }
}
