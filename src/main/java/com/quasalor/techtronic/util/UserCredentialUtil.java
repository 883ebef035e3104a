/*
 * Keeps login credentials and per-user settings in Android SharedPreferences. Each user's settings
 * live in a preferences file named after that user's var name, lowercased and trimmed, and every
 * setter and getter normalizes the name the same way before opening it, so "User1 " and "user1"
 * reach the same file. The last user, the encrypted password and its Base64 key share one separate
 * "userPreferences" file. getPassword only returns a real password after writePassword has run,
 * because decryption needs the key that writePassword stores.
 */
package com.quasalor.techtronic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public class UserCredentialUtil {

    /**
     * Every key except TTI_VALUE names an entry in a per-user file; TTI_VALUE is only read and
     * written in the shared "userPreferences" file.
     */
    private static final String PIN_CODE = "gdo_pincode";
    private static final String USES_PIN_CODE = "gdo_uses_pincode";
    private static final String TTI_VALUE = "gdo_tti_value";
    private static final String USES_AUTO_LOGOUT = "gdo_auto_logout";
    private static final String USER_PHOTO = "gdo_user_photo";
    private static final String USES_CELSIUS = "gdo_celsius";
    private static final String USES_INCHES = "gdo_inches";
    private static final String SENT_TOKEN_TO_SERVER = "sent_token_to_server";
    private static final String USER_NAME = "gdo_user_name";
    private static final String GEOFENCE = "gdo_geofence";

    public static boolean writeLastUser(Context context, String lastUser) {
        // The name is normalized before it is stored, so getLastUser hands back the lowercased,
        // trimmed form. A null lastUser throws here.
        lastUser = lastUser.toLowerCase().trim();
        SharedPreferences.Editor edit = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit();
        edit.putString("gdo_last_user", lastUser);
        // commit writes synchronously and reports whether the write reached disk, unlike the apply
        // calls used by the per-user setters.
        return edit.commit();
    }

    public static String getLastUser(Context context) {
        // Returns an empty string until writeLastUser has stored a name.
        return context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getString("gdo_last_user", "");
    }

    public static boolean writePassword(Context context, String pass) {
        SharedPreferences.Editor edit = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit();
        try {
            // generateKey makes and stores a new key on every call, replacing the previous one, so
            // only the password written last can still be decrypted.
            edit.putString("gdo_password", SecurityUtil.encrypt(generateKey(context), pass));
            return edit.commit();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE);
        String key = getKey(context);
        // getKey returns "" when no key was ever saved; that case skips decryption and yields an
        // empty password.
        if (key != null && key.length() != 0) {
            String pass = prefs.getString("gdo_password", "");
            // The key string is decoded with the same DEFAULT flag that generateKey used to encode
            // it, giving back the original key bytes.
            return SecurityUtil.decrypt(Base64.decode(key, Base64.DEFAULT), pass);
        }
        return "";
    }

    public static void setUserPreferencesUsesCelsius(Context context, String userVarName, boolean usesCelsius) {
        userVarName = userVarName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(userVarName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USES_CELSIUS, usesCelsius);
        editor.apply();
    }

    /**
     * Falls back to false (Fahrenheit) when nothing is stored, while the inches getter below falls
     * back to true.
     */
    public static boolean getUserPreferenceUsesCelsius(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getBoolean(USES_CELSIUS, false);
    }

    public static void setUserPreferencesUsesInches(Context context, String userVarName, boolean usesInches) {
        userVarName = userVarName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(userVarName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USES_INCHES, usesInches);
        editor.apply();
    }

    public static boolean getUserPreferencesUsesInches(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getBoolean(USES_INCHES, true);
    }

    /**
     * The geofence data is stored as one JSON string and is not parsed here; callers own its
     * format.
     */
    public static void setUserGeofenceSettings(Context context, String varName, String jsonString) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        Log.d("UserCredUtil", "Saving StringSet");
        editor.putString(GEOFENCE, jsonString);
        editor.apply();
    }

    public static String getUserGeofenceSettings(Context context, String varName) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE);
        try {
            return sharedPrefs.getString(GEOFENCE, "");
        } catch (Exception ignored) {
        }
        return "";
    }

    public static void setUserPreferencesPincode(Context context, String varName, String pincode) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        editor.putString(PIN_CODE, pincode);
        editor.apply();
    }

    public static void setUserPreferencesUsesPincode(Context context, String varName, boolean usesPincode) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USES_PIN_CODE, usesPincode);
        editor.apply();
    }

    public static boolean getUserPreferencesUsesPincode(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getBoolean(USES_PIN_CODE, false);
    }

    /**
     * If no pin code was saved for this user, the code is compared with the getString fallback, so
     * only that exact string matches. A null code throws a NullPointerException.
     */
    public static boolean isUserPincodeCorrect(Context context, String varName, String code) {
        return code.equals(context.getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE).getString(PIN_CODE, "0000"));
    }

    public static void setUserPreferencesUsesAutoLogout(Context context, String varName, boolean usesAutoLogout) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(USES_AUTO_LOGOUT, usesAutoLogout);
        editor.apply();
    }

    public static boolean getUserPreferencesUsesAutoLogout(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getBoolean(USES_AUTO_LOGOUT, false);
    }

    public static void setUserPreferencesUserPhoto(Context context, String varName, String photoAddress) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        editor.putString(USER_PHOTO, photoAddress);
        editor.apply();
    }

    public static String getUserPhoto(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getString(USER_PHOTO, "");
    }

    public static void setSentTokenToServer(Context context, String varName, boolean sentToTokenToServer) {
        varName = varName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(varName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SENT_TOKEN_TO_SERVER, sentToTokenToServer);
        editor.apply();
    }

    /**
     * Stays false until setSentTokenToServer stores true for this user.
     */
    public static boolean hasUserSentToken(Context context, String varName) {
        return context
                .getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE)
                .getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public static void setUserNameForUserVarName(Context context, String userVarName, String userName) {
        userVarName = userVarName.toLowerCase().trim();
        SharedPreferences.Editor editor = context.getSharedPreferences(userVarName, Context.MODE_PRIVATE).edit();
        editor.putString(USER_NAME, userName);
        editor.apply();
    }

    public static String getUserNameForVarName(Context context, String varName) {
        return context.getSharedPreferences(varName.toLowerCase().trim(), Context.MODE_PRIVATE).getString(USER_NAME, "");
    }

    // Creates a new AES key and stores it Base64-encoded in the preferences
    private static byte[] generateKey(Context context) throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 256-bit key gives 32 bytes, which Base64 encodes to 44 characters plus the trailing
        // newline that DEFAULT adds.
        generator.init(256, random);
        byte[] key = generator.generateKey().getEncoded();
        String tti_key = Base64.encodeToString(key, Base64.DEFAULT);
        SharedPreferences.Editor edit = context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).edit();
        edit.putString(TTI_VALUE, tti_key);
        // apply updates the in-memory preferences at once and writes to disk later, so a getKey
        // call in the same process sees the new key straight away.
        edit.apply();
        return key;
    }

    private static String getKey(Context context) {
        return context.getSharedPreferences("userPreferences", Context.MODE_PRIVATE).getString(TTI_VALUE, "");
    }
}
