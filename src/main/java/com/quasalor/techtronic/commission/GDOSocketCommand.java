/*
 * Builds the JSON-RPC 2.0 request strings sent to the device over GDOSocket during commissioning.
 * Each public method picks a method name, a map of string parameters and a request id.
 * getJsonRPCRequest then joins them by string concatenation, escaping every key and value. The
 * numeric id is placed in each request so a JSON-RPC reply, which echoes it, can be tied to the
 * command that caused it.
 */
package com.quasalor.techtronic.commission;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GDOSocketCommand {

    /**
     * Produces one object with jsonrpc, method, params and id. The method name is inserted
     * unescaped and every param becomes a quoted string. For example, getScanRequestCommand gives
     * {"jsonrpc":"2.0","method":"gdoScan","params":{},"id":1301}. Params come from a HashMap, so
     * their order in the output is not fixed.
     */
    private static String getJsonRPCRequest( String method, Map<String, String> params, int id ) {

        String jsonRpc;

        jsonRpc = "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":{";

        //Build the params inside the brackets.
        Set<Map.Entry<String, String>> set = params.entrySet();
        Iterator<Map.Entry<String, String>> iterator = set.iterator();

        while ( iterator.hasNext() ) {

            Map.Entry<String, String> entry = iterator.next();

            jsonRpc = jsonRpc.concat( "\"" + escapeJsonString( entry.getKey() ) + "\"" + ":" + "\"" + escapeJsonString( entry.getValue() ) + "\"" );

            // The comma is added only when another entry follows, so the output never has a
            // trailing comma.
            if ( iterator.hasNext() ) {
                jsonRpc = jsonRpc.concat(",");
            }
        }

        jsonRpc = jsonRpc.concat("}");

        jsonRpc = jsonRpc.concat(",\"id\":" + id + "}");

        return jsonRpc;
    }

    private static String escapeJsonString( String value ) {

        // String.valueOf turns null into the text "null", so an unset value such as a pass key
        // that was never set is sent as "null" rather than failing.
        String text = String.valueOf( value );
        StringBuilder sb = new StringBuilder( text.length() );

        for ( int i = 0; i < text.length(); i++ ) {

            char c = text.charAt( i );

            switch ( c ) {
                case '"':  sb.append( "\\\"" ); break;
                case '\\': sb.append( "\\\\" ); break;
                case '\n': sb.append( "\\n" );  break;
                case '\r': sb.append( "\\r" );  break;
                case '\t': sb.append( "\\t" );  break;
                case '\b': sb.append( "\\b" );  break;
                case '\f': sb.append( "\\f" );  break;
                default:
                    if ( c < 0x20 ) {
                        sb.append( String.format( "\\u%04x", (int) c ) );
                    } else {
                        sb.append( c );
                    }
            }
        }

        return sb.toString();
    }

    // JSON-RPC request ids of the commissioning commands
    public static final int AUTH_INFO       = 1302,
                            DEVICE_INFO     = 1304,
                            OTA_FILE_STREAM = 1403,
                            OTA_SEND_FILE   = 1402,
                            OTA_START       = 1401,
                            SCAN            = 1301,
                            SERVER_CONFIG   = 1303,
                            WIFI_CLEAR      = 1306,
                            WIFI_CONFIG     = 1305;

    public static String getDeviceInfoCommand() {

        return getJsonRPCRequest("gdoGetMasterUnitInfo", new HashMap<String, String>(), DEVICE_INFO );
    }

    public static String getSetServerInfoCommand() {

        Map<String, String> params = new HashMap<>();
        // Fixed endpoint values sent as the gdoSetServerInfo params.
        params.put("apiServerUrl", "https://iot-server.example/api/wsrpc" );
        params.put("otaServerUrl", "iot-server.example");
        params.put("debugServerUrl", "http://iot-server.example/api/wsdebug" );
        return getJsonRPCRequest( "gdoSetServerInfo", params, SERVER_CONFIG );
    }

    public static String getScanRequestCommand() {
        return getJsonRPCRequest( "gdoScan", new HashMap<String, String>(), SCAN );
    }

    public static String getAuthInfoCommand(String apiKey, String regPin, String secret){

        Map<String, String> params = new HashMap<>();
        params.put("apiKey", apiKey );
        params.put("regPin", regPin);
        params.put("secret", secret);

        return getJsonRPCRequest( "gdoSetAuthInfo", params, AUTH_INFO );
    }

    public static String getWifiConfigCommand( GDOScannedNetwork network ){

        Map<String, String> params = new HashMap<>();
        // All four fields are taken from the network's stored values and sent as strings, the
        // passphrase included.
        params.put("ssid", network.getSsid() );
        params.put("sec", network.getSec() );
        params.put("bssid", network.getBssid());
        params.put("passphrase", network.getPassKey());

        return getJsonRPCRequest( "gdoSetWlanProfile", params, WIFI_CONFIG );
    }

    public static String getWifiClearWifiCommand() {

        // Written by hand because reset must be the JSON boolean true, which getJsonRPCRequest
        // cannot produce since it quotes every value. The result is
        // {"jsonrpc":"2.0","method":"gdoSetWlanProfile","params":{"reset":true},"id":1306}.
        String command = "{\"jsonrpc\":\"2.0\",\"method\":\"gdoSetWlanProfile\",\"params\":{\"reset\":true";

        command = command.concat("}");

        command = command.concat(",\"id\":" + WIFI_CLEAR + "}");

        return command;
    }
}
