package com.quasalor.techtronic.util;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks that Google Play services (push messages, geofencing and maps rest on them) are there
 * and up to date. Where the user can fix it and notify is set, it posts Google Play's own
 * notification that leads to the update, so no dialog stops the screen that asked.
 */
public class GooglePlayChecker {

    public GooglePlayChecker(Activity activity, boolean notify) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS && notify && availability.isUserResolvableError(result)) {
            availability.showErrorNotification(activity, result);
        }
    }
}
