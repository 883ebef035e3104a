package com.talmedor.models;

import com.talmedor.TalmeDor;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Triggers are wrappers for Rules from the Tiwi Service.
 * They contain the the conditions and actions of a rule.
 * <br>
 * Naming convention: A Trigger is intended to be attached to an object (Room, Gateway, etc...)
 * This object is referenced by a varName.  A Trigger has the identifier,
 * port (if applicable) and name associated with the varName.
 *
 */
public class TiWiTrigger extends TiWiModel implements Serializable {

    /**
     * TAG for logging
     */
    public static final String TAG = "TiwiTrigger";

    /**
     * Flags used to set options for triggers. These flags should match the supported flags of the
     * Tiwi backend service.
     */
    public enum TriggerFlag {

        /**
         * Is trigger enabled?
         */
        ENABLED ( "E" ),

        /**
         * Should send trigger in email?
         */
        EMAIL ( "M" ),

        /**
         * Is trigger user generated(not system trigger)?
         */
        USER ( "USER" ),

        /**
         * Is trigger public?
         */
        PUBLIC ( "P" ),

        /**
         * Should send trigger in SMS message?
         */
        SMS ( "S" );

        private String abb;

        /***
         * Abbreviation of the flag
         * @return Abbreviation as a String
         */
        public String abbreviation(){
            return abb;
        }

        private TriggerFlag( String abb ){
            this.abb = abb;
        }


        /**
         * Returns the TriggerFlag that corresponds with the abbreviation.
         * @param abbreviation the abbreviation for the TriggerFlag
         * @return the TriggerFlag that has the passed in abbreviation.
         */
        public static TriggerFlag flagFromAbbreviation( String abbreviation ){
            // Linear scan with a case-sensitive match. An unknown or null abbreviation returns
            // null, so callers must check the result.
            for( TriggerFlag flag : TriggerFlag.values()){
                if( flag.abbreviation().equals(abbreviation)){
                    return flag;
                }
            }
            return null;
        }
    }

    /**
     * Types of the attribute a trigger watches.
     */
    public enum TriggerType {

        /**
         * Numeric attribute
         */
        NUMBER ( "NUMBER" ),

        /**
         * Boolean attribute
         */
        BOOLEAN( "BOOLEAN" );

        private String abb;

        /***
         * Abbreviation of the type
         * @return Abbreviation as a String
         */
        public String abbreviation(){
            return abb;
        }

        private TriggerType( String abb ){
            this.abb = abb;
        }
    }

    /**
     * Equality symbols for triggers.  These symbols should match the supported equality symbols
     * of the Tiwi backend service.
     */
    public enum TriggerEquality {

        /**
         * Equal to ( == ).
         */
        EQUAL_TO ( "ET" ),

        /**
         * Greater than ( > ).
         */
        GREATER_THAN ( "GT" ),


        /**
         * Less than ( < ).
         */
        LESS_THAN ( "LT" );

        /**
         * Holds the abbreviation for the Equality.
         */
        private String abb;

        /***
         * Abbreviation of the Equality
         * @return Abbreviation as a String
         */
        public String abbreviation(){
            return abb;
        }



        private TriggerEquality( String abb ){
            this.abb = abb;
        }




    }

    /* ************************************************************************
     * CONSTRUCTORS & GETTERS                                                 *
     * *********************************************************************** */

    /**
     * Creates a list of Triggers based off of an explode JSON response
     * @param json JSON string with array of triggers
     * @return List of Triggers
     */
    public static List<TiWiTrigger> triggersFromJson( String json ){
        return TiWiModel.breakOutDataArray( json, new JsonToModel<TiWiTrigger>() {
            @Override
            public TiWiTrigger map(String json) {
                return new TiWiTrigger(json);
            }
        });
    }

    /**
     * Returns a single Trigger from a single Trigger JSON response.<br>
     * If the response holds multiple triggers, the first Trigger
     * in the array will be returned.
     * @param json JSON response
     * @return First trigger in trigger array; null if there isn't a trigger in the array.
     */
    public static TiWiTrigger triggerFromJson( String json ){
        List<TiWiTrigger> triggers = triggersFromJson( json );
        // Null and empty results both give null. Any triggers after the first are dropped.
        if( triggers == null || triggers.size() < 1 ){
            return null;
        }
        return triggers.get( 0 );
    }

    /**
     * Returns true if the passed in JSON map conforms to the Trigger schema.
     * Note: the passed in parameter is the full JSON map, not a data array
     * like List<Map<String,Object>>.  (This is different from what you pass
     * to triggersFromJson or triggerFromJson).
     * @param jsonMap JSON map to check against Trigger schema.
     * @return True if map confirms to the Trigger schema; False if not.
     */
    public static boolean confirmsToSchema( Map<String,Object> jsonMap ){

        // Check for top level data item
        if( !jsonMap.containsKey("data")){
            return false;
        }

        // Change the map to a map of the data
        Map<String,Object> dataMap;
        // data must be a map, conditionalMap a list of maps and metaData a map. Other types make
        // these casts throw ClassCastException instead of returning false.
        Map<String,Object> dataMapIn = (Map<String,Object>) jsonMap.get("data");
        // flags and targetList only need to be present; their contents are not checked.
        if(  dataMapIn.containsKey("conditionalMap") &&
                dataMapIn.containsKey("flags") &&
                dataMapIn.containsKey("metaData") &&
                dataMapIn.containsKey("targetList")){
            dataMap = dataMapIn;
        } else {
            return false;
        }

        // First check ConditionalMap
        List<Map<String,String>> conditionalMap = (List<Map<String,String>>)dataMap.get("conditionalMap");

        // A rule with no conditions is rejected.
        if( conditionalMap.size() < 1 ){
            return false;
        }

        // Every condition must carry all four keys. One incomplete entry fails the whole map.
        for( Map<String,String> condition : conditionalMap ){
           if( !condition.containsKey("conditionType")  ||
                   !condition.containsKey("conditional") ||
                   !condition.containsKey("path") ||
                   !condition.containsKey("value")){
               return false;
           }
        }

        // Now check meta data
        Map<String,String> metaData = (Map<String,String>)dataMap.get("metaData");
        if( !metaData.containsKey("description") || !metaData.containsKey("name")){
            return false;
        }


        return true;
    }

    /**
     * Actual Constructor for TiwiTrigger
     * @param jsonString
     */
    public TiWiTrigger( String jsonString ){
        super( jsonString );
    }

    /**
     * Delegates to the shared TalmeDor instance and passes forceUpdate through unchanged.
     */
    public static void get(final ResponseObject<List<TiWiTrigger>> responseObject, final boolean forceUpdate){
        TalmeDor.sharedInstance().getTriggers(responseObject, forceUpdate);
    }

    /**
     * Returns the name of the trigger
     * @return Name of the trigger
     */
    public String getName(){
        return getMetaDataAttribute("name");
    }

    /**
     * Returns the description of the trigger
     * @return Description of the trigger
     */
    public String getDescription(){
        return getMetaDataAttribute("description");
    }

    @Override
    public String getVarName(){
        String fullVarName = (String) attributes.get( "varName" );
        if( fullVarName == null ){ return ""; }

        try {
            // Keeps the text after the last dot, so "abc.2.temp" gives "temp". With no dot,
            // lastIndexOf is -1 and the whole string is returned.
            return fullVarName.substring( fullVarName.lastIndexOf( "." ) + 1 );
        } catch ( Exception e ){
            return "";
        }
    }

    /**
     * Returns the identifying portion of the the varName
     * @return Identifier portion of varName
     */
    public String getIdentifier(){
        String fullVarName = (String) attributes.get( "varName" );
        if( fullVarName == null ){ return ""; }

        try {
            // Keeps the text before the last dot, so "abc.2.temp" gives "abc.2". With no dot,
            // substring(0, -1) throws and "" is returned.
            return fullVarName.substring( 0, fullVarName.lastIndexOf( "." ));
        } catch ( Exception e ){
            return "";
        }
    }

    /**
     * Returns the port portion of the varName
     * @return port number of varName
     */
    public int getPortId(){
        String fullVarName = (String) attributes.get( "varName" );
        if( fullVarName == null ){ return -1; }

        try {
            // Parses only the single character just before the first dot: "ab3.temp" gives 3 and
            // "ab12.temp" gives 2. No dot, a leading dot or a non-digit in that place gives -1.
            return Integer.parseInt( fullVarName.substring(
                    fullVarName.indexOf(".")-1,fullVarName.indexOf(".") ));
        } catch ( Exception e ){
            return -1;
        }
    }

    /**
     * Returns the full varName
     * @return The full varName
     */
    public String getFullVarName(){
        String fullVarName = (String) attributes.get( "varName" );
        if( fullVarName == null ){ return ""; }
        return fullVarName;
    }
    public String getTriggerType(){
        String triggerType = (String) attributes.get("triggerType");
        if(triggerType == null) {return ""; }
        return triggerType;
    }


    public int getValue(){
        try {
            // value must be a Double, and the fraction is dropped (7.9 gives 7). A missing or
            // non-Double value gives 0.
            return ((Double) attributes.get( "value" )).intValue();
        } catch ( Exception e ){
            return 0;
        }
    }
    public int getStart(){
        try{
            // Re-parses the stored JSON on every call. If value exists but is not an object,
            // getJSONObject throws and 0 is returned.
            JSONObject jsonObject = new JSONObject(mJsonString);
            if(!jsonObject.has("value"))
                return 0;
            JSONObject valueObj = jsonObject.getJSONObject("value");
            if(valueObj.has("start")){
                int start = valueObj.getInt("start");
                return start;
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
        return 0;
    }

    public String getDoorState(){
        try{
            JSONObject jsonObject = new JSONObject(mJsonString);
            if(!jsonObject.has("value"))
                return "";
            // Returns "" when value or doorState is absent, or when value is not an object.
            JSONObject valueObj = jsonObject.getJSONObject("value");
            if(valueObj.has("doorState")){
                String state = valueObj.getString("doorState");
                return state;
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
        return "";
    }

    public int getDuration(){
        try{
            JSONObject jsonObject = new JSONObject(mJsonString);
            if(!jsonObject.has("value"))
                return 0;
            // Same rules as getStart: 0 when value or duration is absent, or when value is not an
            // object.
            JSONObject valueObj = jsonObject.getJSONObject("value");
            if(valueObj.has("duration")){
                int duration = valueObj.getInt("duration");
                return duration;
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
        return 0;
    }

    public double getOffset(){
        // There is no default here. expiresOffset must be present and a Double, otherwise the cast
        // or the unboxing throws.
        return (Double)attributes.get( "expiresOffset" );
    }

    public long getLastTriggered(){
        try{
            JSONObject triggerjson = new JSONObject(mJsonString);
            if(!triggerjson.has("lastTriggered"))
                return 0;
            String lastTriggerDate = triggerjson.getString("lastTriggered");
            // Expects a UTC timestamp with milliseconds and a trailing literal Z. The Z is matched
            // only as text, so the zone is set to UTC explicitly. SimpleDateFormat is not
            // thread-safe, so it stays local to the call.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = format.parse( lastTriggerDate);
                // Milliseconds since the epoch. The method returns 0 when lastTriggered is absent
                // or does not match the pattern.
                return date.getTime();
            } catch(ParseException e1){
                e1.printStackTrace();
            }

        } catch(JSONException e){
            e.printStackTrace();
        }
        return 0;

    }

    public boolean isSubscribed(){
        try{
            JSONObject triggerjson = new JSONObject(mJsonString);
            // False unless both subs and subs.all exist.
            if(!triggerjson.has("subs"))
                return false;
            JSONObject subs = triggerjson.getJSONObject("subs");
            if(subs.has("all"))
                return subs.getBoolean("all");

        } catch(JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    public void setSubscribed( boolean subscribed ){
        try{
            // Only an existing subs.all key is replaced. If subs or all is missing, nothing
            // changes.
            JSONObject triggerjson = new JSONObject(mJsonString);
            if(!triggerjson.has("subs"))
                return;
            JSONObject subs = triggerjson.getJSONObject("subs");
            if(subs.has("all")){
                subs.remove("all");
                subs.put("all", subscribed);
                mJsonString = triggerjson.toString();
            }


        } catch(JSONException e){
            e.printStackTrace();
        }
    }
}
