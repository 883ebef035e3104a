/*
 * Holds one Wi-Fi network reported by the device's scan, keeping every value as a string, plus a
 * passphrase that is set later for the configuration command.
 */
package com.quasalor.techtronic.commission;

/**
 * ABSTRACT
 * This class represents a scanned WiFi network
 */

public class GDOScannedNetwork {

    private String ssid;
    private String sec;
    private String rssi;
    private String bssid;
    private String passKey;


    public GDOScannedNetwork(String ssid, String rssi, String sec, String bssid) {

        this.ssid = ssid;
        this.rssi = rssi;
        this.sec = sec;
        this.bssid = bssid;
    }

    public String getSsid() {
        return ssid;
    }

    public int getRssi() {
        try {

            // Parses the stored string on each call. Null or non-numeric input falls back to -100.
            return Integer.parseInt( rssi );

        } catch ( Exception e ) {

            e.printStackTrace();
            return -100;
        }
    }

    public String getSec() {
        return sec;
    }

    public String getBssid() {
        return bssid;
    }

    /**
     * Stays null until set. getWifiConfigCommand sends it as the passphrase.
     */
    public void setPassKey(String key) {

        this.passKey = key;
    }

    public String getPassKey() {

        return this.passKey;
    }

    @Override
    public String toString() {

        return "SSID: " + ssid + ", SEC: " + sec + ", RSSI: " + rssi + ", BSSID: " + bssid + ", KEY: " + passKey;
    }
}
