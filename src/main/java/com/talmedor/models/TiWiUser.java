/*
 * Wraps a user record held in the inherited attributes map and reads or edits its nested sections:
 * metaData for the friendly user name, accountOptions for the email address and three email
 * opt-ins, and auth for the client user name and API key. The setters change these nested maps in
 * place and expect the section to exist already.
 */
package com.talmedor.models;

import android.util.Log;

import com.talmedor.Constants;

import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a Tiwi User.
 *
 */
public class TiWiUser extends TiWiModel {

    private final String TAG = "TiWiUser";

    public TiWiUser( String jsonString ){
        super( jsonString );
        // The user record carries the API key, so its content is not logged
        if( Constants.DEBUG ){ Log.d(TAG, "Creating TiwiUser from json" ); }
    }

    /**
     * Reads metaData.userName. getClientUserName also falls back to it when auth.clientUserName is
     * missing.
     */
    public String username(){ return getMetaDataAttribute( "userName" );}

    /**
     * Grabs the user's email address
     * @return the email address
     */
    public String email() { return (String) digAttributes( attributes, "accountOptions", "email"); }

    /**
     * boolean.class is the primitive type, and its isInstance is false for any object. So only a
     * missing value returns false early; any stored value is cast to Boolean. The two methods
     * below follow the same pattern.
     */
    public boolean receiveProductInfo() {
        Object result = TiWiDevice.digAttributes( attributes, "accountOptions", "receiveProductInfo");
        return  !( result == null || boolean.class.isInstance( result)) && ((Boolean) result);
    }

    public boolean receiveResearch() {
        Object result = TiWiDevice.digAttributes( attributes, "accountOptions", "productResearchInvitations");
        return  !( result == null || boolean.class.isInstance( result)) && ((Boolean) result);
    }

    public boolean receivePromotions() {
        Object result = TiWiDevice.digAttributes( attributes, "accountOptions", "homeDepotPromotions");
        return  !( result == null || boolean.class.isInstance( result)) && ((Boolean) result);
    }

    @SuppressWarnings("unchecked")
    public void setEmailPreferences( boolean productInfo, boolean research, boolean promotions ) {
        // Expects accountOptions to be present already. If it is absent the lookup is null and the
        // put fails, and unlike the name setters this method does not catch the error.
        Map<String,Object> accountOptions = (Map<String,Object>) attributes.get("accountOptions");
        accountOptions.put( "receiveProductInfo", productInfo );
        accountOptions.put( "productResearchInvitations", research );
        accountOptions.put( "homeDepotPromotions", promotions );
    }

    @SuppressWarnings( "unchecked" )
    public void setEmail(String email) {
        Map<String,Object> accountOptions = (Map<String,Object>) attributes.get("accountOptions");
        accountOptions.put("email", email);
    }

    public String getClientUserName(){
        if( Constants.DEBUG ) { Log.d( TAG, "getClientUserName" ); }
        // If auth.clientUserName is absent or holds something other than a String, the metaData
        // user name is returned instead.
        Object clientUserName =  TiWiDevice.digAttributes( attributes, "auth", "clientUserName" );
        if( clientUserName != null && String.class.isInstance( clientUserName )){
            return (String) clientUserName;
        } else {
            return username();
        }
    }

    /**
     * Sets the client user name.
     * @param username The user name the client wants to set.
     */
    @SuppressWarnings("unchecked")
    public void setClientUserName(String username ){
        // A missing auth map or a failed cast is swallowed here, so the name is left unchanged.
        // The failure is logged only in debug builds.
        try {
            Map<String, String> auth = (Map<String, String>) attributes.get("auth");
            auth.put( "clientUserName", username );
        } catch ( Exception e ) {
            if (Constants.DEBUG) {
                Log.d(TAG, "Error setting client user name: " + username );
            }
        }
    }

    /**
     * Sets the user's user name
     * @param username The user name to set
     */
    @SuppressWarnings("unchecked")
    public void setFriendlyUserName(String username) {
        try {
            Map<String, String> metaData = (Map<String, String>) attributes.get("metaData");
            metaData.put( "userName", username);
        } catch ( Exception e ){
            if (Constants.DEBUG) {
                Log.d(TAG, "Error setting friendly user name: " + username );
            }
        }
    }

    public String getApiKey() {
        // Converting the whole attributes map to a JSONObject lets the nested auth map be read
        // with optJSONObject. That call yields null when auth is missing or is not an object.
        JSONObject allAttributes = new JSONObject(attributes);
        JSONObject auth = allAttributes.optJSONObject("auth");

        if (auth == null) {
            return null;
        }
        // optString returns an empty string, not null, when auth exists but has no apiKey.
        return auth.optString("apiKey");
    }
}
