/*
 * Holds static settings shared across the app: server endpoints built by joining BASE_URL and
 * API_URL, the local address and port for Wi‑Fi setup, the network names to look for, numeric
 * module type codes and device type strings. It also maps an invite status to a string resource.
 */
package com.quasalor.techtronic.util;

import com.quasalor.techtronic.R;

public class GDOConstants {

    public static final String BASE_URL = "https://cloud-server.example/";

    public static final String API_URL = BASE_URL + "api";
    public static final String SOCKET_URL = "wss://cloud-server.example/api/wsrpc";

    public static final String SERVER_API_URL = API_URL + "/wsrpc";

    public static final String SERVER_DEBUG_URL = "http://cloud-server.example/api/wsdebug";
    public static final String SERVER_OTA_URL = "cloud-server.example";

    public static final String GDO_WIFI = "RYOBI GDO";
    public static final String HUB_AP = "RYOBI RELAY";

    public static final String WIFI_CONFIG_IP = "192.168.2.1";
    public static final int WIFI_CONFIG_PORT = 3030;

    public static final int PARK_ASSIST = 1;
    public static final int BLUETOOTH_SPEAKER_MODULE = 2;
    public static final int FAN_MODULE = 3;
    public static final int INFLATOR = 4;
    public static final int BACKUP_CHARGER_MODULE = 6;
    public static final int CAMERA_MODULE = 10;
    public static final int ENVIRONMENTAL_SENSOR = 0;

    public static final String DEVICE_TYPE_SENSOR = "garageDoorSensor_";
    public static final String DEVICE_TYPE_GDA_500 = "gda500hub";

    /**
     * Status 1 maps to the pending text and 2 to the accepted text. Any other value, including 0
     * or a negative number, falls back to the unknown text.
     */
    public static int getInviteStatusResource(int status) {

        if (status == 1) {
            return R.string.activity_settings_gdo_pending;
        } else if (status == 2) {
            return R.string.activity_settings_gdo_accepted;
        } else {
            return R.string.activity_settings_gdo_unknown;
        }
    }
}
