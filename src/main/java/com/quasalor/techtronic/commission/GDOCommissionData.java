/*
 * Carries one device's identity strings, passed in at construction, together with credentials that
 * generateAuthInfo creates on the phone. The credential getters return null until generateAuthInfo
 * has run, and each call to it replaces all three values. The class is Serializable, so every
 * field, including the generated credentials, is part of its serialized form.
 */
package com.quasalor.techtronic.commission;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class GDOCommissionData implements Serializable {

    private String varName;
    private String macAddress;
    private String deiceTypeVarName;
    private String deviceTypeVersion;
    private String transformName;
    private String transformVersion;
    private String portCount;
    private String serialNumber;
    private String appVersion;
    private String nwpVersion;
    private String apiKey;
    private String regPin;
    private String secret;

    GDOCommissionData(String varName, String macAddress, String deiceTypeVarName, String deviceTypeVersion, String transformName, String transformVersion, String portCount, String serialNumber, String appVersion, String nwpVersion) {
        this.varName = varName;
        this.macAddress = macAddress;
        this.deiceTypeVarName = deiceTypeVarName;
        this.deviceTypeVersion = deviceTypeVersion;
        this.transformName = transformName;
        this.transformVersion = transformVersion;
        this.portCount = portCount;
        this.serialNumber = serialNumber;
        this.appVersion = appVersion;
        this.nwpVersion = nwpVersion;
    }

    /**
     * An alphabet of 36 symbols, the letters A to Z and the digits 0 to 9 in a mixed order, from
     * which generateSecret picks characters uniformly.
     */
    private char[] CHAR_ARRAY = "ABCDEF012GHIJKL345MNOPQR678STUVWXYZ9".toCharArray();

    public void generateAuthInfo() {

        generateApiKey();
        generateRegPin();
        generateSecret();
    }

    private void generateApiKey(){

        // A UUID without dashes is 32 hex characters, so the first branch keeps its first 23; for
        // example, 32 characters in gives 23 out.
        String key = UUID.randomUUID().toString().replace("-", "");
        if(key.length() > 24) {
            apiKey = key.substring(0, 23);
        } else {
            apiKey = UUID.randomUUID().toString().replace("-", "");
        }
    }

    private void generateRegPin(){
        Random rand = new SecureRandom();
        // nextInt(9999) yields 0 to 9998 with no zero padding, so the pin is 1 to 4 digits; for
        // example, 42 becomes "42".
        regPin = rand.nextInt(9999) + "";
    }

    private void generateSecret() {


        Random rand = new SecureRandom();

        StringBuilder sb = new StringBuilder();

        // The length is 4 plus a value from 0 to 11, so secrets are 4 to 15 characters long.
        int length = rand.nextInt(12) + 4;

        for (int i = 0; i < length; i++) {
            sb.append(CHAR_ARRAY[rand.nextInt(CHAR_ARRAY.length)]);
        }

        secret = sb.toString();
    }

    public String getVarName() {
        return varName;
    }

    public String getDeiceTypeVarName() {
        return deiceTypeVarName;
    }

    public String getDeviceTypeVersion() {
        return deviceTypeVersion;
    }

    public String getTransformName() {
        return transformName;
    }

    public String getTransformVersion() {
        return transformVersion;
    }

    public String getPortCount() {
        return portCount;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getNwpVersion() {
        return nwpVersion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getRegPin() {
        return regPin;
    }

    public String getSecret() {
        return secret;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
