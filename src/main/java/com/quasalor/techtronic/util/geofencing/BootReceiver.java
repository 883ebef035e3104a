/*
 * Re-creates the saved geofence once the device has finished booting. onReceive reacts only to the
 * boot-completed broadcast and calls startGeofence. startGeofence loads the last user's stored
 * geofence settings as JSON and returns early when they cannot be parsed, are too short or are
 * disabled. Otherwise it builds one circular geofence, wraps it in a request and registers it with
 * the platform geofencing client. Transitions reach GeofenceTransitionsIntentService through a
 * PendingIntent whose extras carry the door settings, the fence centre and radius, and the
 * registration time.
 */
package com.quasalor.techtronic.util.geofencing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.quasalor.techtronic.util.UserCredentialUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BootReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "GdoBootReceiver";

    /**
     * Re-registers the stored geofence after the device has booted.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Called when the system booted.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "onReceive() - ACTION_BOOT_COMPLETED");
            // Any runtime exception not caught inside startGeofence, such as one raised by the
            // credential lookup before JSON parsing, is logged here, and the receiver returns
            // normally.
            try {
                // Start the geofence for the user
                startGeofence(context);
            } catch (Exception e) {
                Log.i(TAG, "onReceive Exception: " + e.toString());
            }
        }
    }


    /**
     * Creates a circular geofence around the given position
     */
    private Geofence createGeofence(LatLng latLng, int radius) {
        Log.d(TAG, "createGeofence");
        // The request id is a fixed string, so registering again under the same id replaces the
        // earlier fence rather than adding a second one. The radius is in metres, and the fence
        // never expires and fires on both entry and exit.
        return new Geofence.Builder().setRequestId("GDO Geofence").setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER |
                        Geofence.GEOFENCE_TRANSITION_EXIT).build();
    }


    /**
     * Creates the actual geofence request object
     */
    private GeofencingRequest createGeofenceRequest(Geofence geofence) {
        Log.d(TAG, "createGeofenceRequest");
        // INITIAL_TRIGGER_ENTER makes the platform fire an enter transition at once if the device
        // is already inside the fence when it is added; the service's five-second START_TIME check
        // is what drops that immediate event.
        return new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
    }

    /**
     * Creates the pending intent that is fired on a geofence transition
     */
    private PendingIntent createGeofencePendingIntent(Context context, String varName, int port, int module, boolean open, boolean close, double lat, double lng, int radius) {
        Log.d(TAG, "createGeofencePendingIntent");
        // These extras are the only way the settings reach the service; their keys are the
        // constants declared on it.
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        intent.putExtra(GeofenceTransitionsIntentService.VAR_NAME, varName);
        intent.putExtra(GeofenceTransitionsIntentService.PORT, port);
        intent.putExtra(GeofenceTransitionsIntentService.MODULE, module);
        intent.putExtra(GeofenceTransitionsIntentService.OPEN, open);
        intent.putExtra(GeofenceTransitionsIntentService.CLOSE, close);
        intent.putExtra(GeofenceTransitionsIntentService.LAT, lat);
        intent.putExtra(GeofenceTransitionsIntentService.LNG, lng);
        intent.putExtra(GeofenceTransitionsIntentService.RADIUS, radius);
        // Registration time; the service compares it with the delivery time and ignores
        // transitions within five seconds of this moment.
        intent.putExtra(GeofenceTransitionsIntentService.START_TIME, System.currentTimeMillis());
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent that already
        // exists has its extras replaced, so the service sees the settings and START_TIME of the
        // latest registration.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the Geofence
     */
    @SuppressWarnings("MissingPermission")
    private void startGeofence(Context context) throws SecurityException {
        Log.d(TAG, "startGeofence()");
        // Credentials
        // Parse for information in Json
        JSONObject geofenceInfoJson;
        try {
            // This name is used only to look up the stored settings; the name sent to the service
            // is the VAR_NAME read from the JSON further down.
            String varName = UserCredentialUtil.getLastUser(context);
            Log.d(TAG, "User VarName: " + varName);
            String geofenceInfoString = UserCredentialUtil.getUserGeofenceSettings(context, varName);
            geofenceInfoJson = new JSONObject(geofenceInfoString);
        } catch (JSONException ignored) {
            return;
        }

        // Safety check
        if (geofenceInfoJson.length() < 9) {
            Log.d(TAG, "Unable to retrieve geofence information. Exit.");
            return;
        }

        try {
            // Verify if enabled
            if (!geofenceInfoJson.getBoolean("ENABLED"))
                return;

            double geoFenceLat = geofenceInfoJson.getDouble("LAT");
            double geoFenceLng = geofenceInfoJson.getDouble("LNG");
            int rad = geofenceInfoJson.getInt("RADIUS");
            String varName = geofenceInfoJson.getString("VAR_NAME");
            int portId = geofenceInfoJson.getInt("PORT_ID");
            int moduleId = geofenceInfoJson.getInt("MODULE_ID");
            boolean open = geofenceInfoJson.getBoolean("OPEN");
            boolean close = geofenceInfoJson.getBoolean("CLOSE");

            GeofencingRequest geoFenceRequest = createGeofenceRequest(
                    createGeofence(new LatLng(geoFenceLat, geoFenceLng), rad));

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);

            // addGeofences needs location permission; a SecurityException or any other failure
            // here is only logged by the catch below, and nothing is retried.
            geofencingClient.addGeofences(geoFenceRequest, createGeofencePendingIntent(context,
                    varName,
                    portId,
                    moduleId,
                    open,
                    close,
                    geoFenceLat,
                    geoFenceLng,
                    rad));
        } catch (Exception e) {
            Log.i(TAG, "startGeofence: " + e.toString());
        }
    }

}
