package com.quasalor.techtronic.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PermissionUtils {
    /**
     * Check if the user checked 'Never ask again' automatically
     * Call only after its confirmed that permission was denied
     * Call this in onRequestPermissionsResult()
     *
     * @param activity   Activity that's calling this, e.g. Permission Activity
     * @param permission Permission String
     * @return true: if never ask again was checked by user.
     * false: if permission dialog was shown & user didn't select never ask again
     */
    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        final boolean prevShouldShowStatus = getRationalDisplayStatus(activity, permission);
        final boolean currShouldShowStatus = activity.shouldShowRequestPermissionRationale(permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }

    /**
     * Save permission's 'Rational Display Status' to shared preferences
     *
     * @param context    the context.
     * @param permission Permission: e.g. Manifest.permission.CALL_PHONE
     */
    public static void setShouldShowStatus(Context context, String permission) {
        SharedPreferences genPrefs = context.getSharedPreferences("ACCESS_FINE_LOCATION", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = genPrefs.edit();
        editor.putBoolean(permission, true);
        editor.commit();
    }

    /**
     * Get permission's 'Rational Display Status' from shared preferences.
     *
     * @param context    the context
     * @param permission Permission: e.g. Manifest.permission.CALL_PHONE
     * @return true if permission's 'Rational Display Status' found in shared preferences,
     * else false.
     */
    public static boolean getRationalDisplayStatus(Context context, String permission) {
        SharedPreferences genPrefs = context.getSharedPreferences("ACCESS_FINE_LOCATION", Context.MODE_PRIVATE);
        return genPrefs.getBoolean(permission, false);
    }
}
