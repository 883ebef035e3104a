/*
 * Parses the params object of a socket notification and groups its attributes by module. Each
 * dotted key is split at its first dot: "door.state" is filed under module "door" as attribute
 * "state". The constructor builds the whole map, and callers read it through getModuleResponseMap.
 */
package com.talmedor.models;

import android.util.Log;

import com.talmedor.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TiwiAttributeNotification {

    private String varName;
    HashMap<String,ArrayList<TiwiAttribute>> moduleResponseMap;

    public TiwiAttributeNotification( String varName , TiWiSocketResponse notificationResponse ){
        this.varName = varName;
        moduleResponseMap = new HashMap<String, ArrayList<TiwiAttribute>>();

        String jsonString = notificationResponse.getRaw();
        try {
            if( Constants.DEBUG ){ Log.d( "TiwiAttributeNotif", "JSON: " + jsonString ); }
            JSONObject jsonObject = new JSONObject( jsonString );
            JSONObject params = jsonObject.getJSONObject( "params" );
            Iterator<?> attributes = params.keys();
            while( attributes.hasNext() ){
                String key = (String) attributes.next();
                // Keys without a dot have no module part and are skipped.
                if( ! key.contains( "." ) ){ continue; }
                String moduleName = getModuleNameFromKey( key );
                if( ! moduleResponseMap.containsKey( moduleName ) ){
                    moduleResponseMap.put( moduleName, new ArrayList<TiwiAttribute>() );
                }
                // The value's text is passed on, and TiwiAttribute parses it again as JSON to read
                // value and lastSet.
                moduleResponseMap.get( moduleName ).add(
                        new TiwiAttribute( key,  params.getString( key ) ));
            }

        } catch ( JSONException e1 ) {
            // A JSON error stops the loop, and modules collected before it stay in the map.
            e1.printStackTrace();
        }

    }

    public String getVarName() {
        return varName;
    }

    public HashMap<String, ArrayList<TiwiAttribute>> getModuleResponseMap(){
        // Returns the map itself, so changes made by callers show up in this notification.
        return moduleResponseMap;
    }

    private String getModuleNameFromKey( String key ){
        return key.substring( 0, key.indexOf( "." ) );
    }

}
