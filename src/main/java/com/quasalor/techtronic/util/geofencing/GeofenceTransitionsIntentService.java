/*
 * Acts on geofence transitions only after a fresh location fix confirms them. onHandleIntent drops
 * intents that arrive within five seconds of registration, pauses about four seconds, then starts
 * a LocationThread. That thread runs its own Looper, requests high-accuracy updates and compares
 * the second fix with the fence centre and radius carried in the intent's extras. triggerGeofence
 * then requires the transition type, that fix and the user's open or close setting to agree before
 * calling the shared door client, whose success callback posts a notification. The worker thread
 * ends after that fix or after twenty seconds, and onHandleIntent waits at most ten seconds for
 * it.
 */
package com.quasalor.techtronic.util.geofencing;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.LaunchActivity;
import com.quasalor.techtronic.util.PersistentCookieStore;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * An Intent Service which opens or closes the GDO when a geofence transition is
 * confirmed by a fresh location fix
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "GeofenceService";

    /**
     * Extra keys shared with BootReceiver, which writes every one of them into the PendingIntent
     * this service receives.
     */
    public static final String VAR_NAME = "GDO_VAR_NAME";
    public static final String PORT = "GDO_PORT";
    public static final String MODULE = "GDO_MODULE";
    public static final String OPEN = "GEOFENCE_OPEN";
    public static final String CLOSE = "GEOFENCE_CLOSE";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    public static final String RADIUS = "RADIUS";
    public static final String START_TIME = "START_TIME";

    public GeofenceTransitionsIntentService() {
        // IntentService runs onHandleIntent on one worker thread named after TAG and handles
        // queued intents one at a time.
        super(TAG);
        Log.i(TAG, "GeofenceTransitionsIntentService() - Launch");
    }

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services. This Intent is provided to Location
     *               Services (inside a PendingIntent) when addGeofences() is called.
     */
    @SuppressWarnings("MissingPermission")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Ignore intents that arrive too soon after the geofence was registered.
        long startTimeMs = intent.getLongExtra(START_TIME, 1000);
        // Example: registered at T and delivered at T + 3000 ms gives 3000 < 5000, so the intent
        // is dropped; at T + 6000 ms it proceeds. When START_TIME is absent, the default of 1000
        // ms lies far in the past, so the check passes.
        if (System.currentTimeMillis() < startTimeMs + 1000 * 5) {
            Log.i(TAG, "Intent seen too close to launch to Geofence.  No action taken.");
            return;
        }

        // Wait briefly before requesting a location.
        synchronized (this) {
            try {
                // Nothing in this class calls notify on this object, so the wait acts as a pause
                // of about four seconds; an interrupt is only printed and handling continues.
                wait(1000 * 4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // The thread receives the original intent because triggerGeofence later reads both the
        // GeofencingEvent and the door extras from it.
        LocationThread locationThread = new LocationThread(intent, fusedLocationProviderClient);
        locationThread.start();

        try {
            // join returns after 10 s without throwing, and the catch runs only on interrupt. The
            // thread ends after the second fix, or at the 20 s request expiry, so it can keep
            // running after this returns.
            locationThread.join(10000);
        } catch (InterruptedException e) {
            Log.d(TAG, "timeout");
        }
    }

    /**
     * Issues command to open or close the door depending on the transition
     */
    private void triggerGeofence(boolean insideGeofence, Intent intent) {
        // Get the geofencing event from the intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Handle errors.
        if (geofencingEvent.hasError()) {
            // On an error the door is left untouched; only the message from getErrorString is
            // logged.
            String errorMessage = getErrorString(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        // Get the transition type.
        int transition = geofencingEvent.getGeofenceTransition();
        Log.i(TAG, "TRIGGERED GEOFENCE TRANSITION: " + transition + " - LatLng: " + geofencingEvent.getTriggeringLocation());

        String varName = intent.getStringExtra(VAR_NAME);
        // Missing extras fall back to -1 for port and module and to false for both flags; with
        // both flags false neither branch below runs.
        int port = intent.getIntExtra(PORT, -1);
        int module = intent.getIntExtra(MODULE, -1);
        boolean open = intent.getBooleanExtra(OPEN, false);
        boolean close = intent.getBooleanExtra(CLOSE, false);

        String geofenceTransitionDetails = "";

        // All three conditions must agree. An enter event whose confirming fix lies outside the
        // radius does nothing, and so does an exit whose fix is still inside; for example EXIT
        // with insideGeofence true and close true sends no command.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && insideGeofence && open) {
            Log.i(TAG, "TRIGGERED GEOFENCE TRANSITION ENTER");
            geofenceTransitionDetails = "Entering Geofence";
            openGDO(varName, port, module, geofenceTransitionDetails);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && !insideGeofence && close) {
            Log.i(TAG, "TRIGGERED GEOFENCE TRANSITION EXIT");
            geofenceTransitionDetails = "Exiting Geofence";
            closeGdo(varName, port, module, geofenceTransitionDetails);
        }
    }

    private void sendNotification(String notificationDetails) {
        Log.i(TAG, "sendNotification: " + notificationDetails);

        // Create an explicit content Intent that starts the main Activity.
        Intent notificationIntent = new Intent(this, LaunchActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The notification only opens the launcher activity and carries no data about the
        // transition.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Construct the Notification object
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_200)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationDetails)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setContentIntent(pendingIntent);

        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one posted with that id.
        notifManager.notify(0, notifBuilder.build());
    }


    // API call to open the GDO
    private void openGDO(String varName, int port, int module, final String geofenceTransitionDetails) {
        Log.i(TAG, "openGDO: " + varName);
        // The client is a shared singleton, so the cookie manager and API domain below are set on
        // it again at every call.
        TalmeDor talmeDor = TalmeDor.sharedInstance();

        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(GeofenceTransitionsIntentService.this);
        // Cookies come from a PersistentCookieStore tied to this service, with every cookie
        // accepted, so the request uses whatever cookies that store holds.
        talmeDor.setCookieManager(new CookieManager(persistentCookieStore, CookiePolicy.ACCEPT_ALL));
        // The domain can be overridden through a JVM system property; otherwise the built-in
        // default is used.
        talmeDor.setApiDomain(System.getProperty("gdo.geofence.api", "https://api.door-cloud.example/api"));
        // true requests the open state. Only the success callback posts a notification; a failure
        // is just logged.
        talmeDor.setDoorState(varName, true, port, module, new ResponseObject<String>() {
            @Override
            public void success(String o) {
                Log.i(TAG, "OpenGDO Success " + o);
                sendNotification(geofenceTransitionDetails);
            }

            @Override
            public void failed(String error) {
                Log.i(TAG, "OpenGDO Error " + error);
            }
        });
    }

    // API call to close the GDO
    private void closeGdo(String varName, int port, int module, final String geofenceTransitionDetails) {
        Log.i(TAG, "CloseGDO: " + varName);
        TalmeDor talmeDor = TalmeDor.sharedInstance();

        PersistentCookieStore persistentCookieStore = new PersistentCookieStore(GeofenceTransitionsIntentService.this);
        talmeDor.setCookieManager(new CookieManager(persistentCookieStore, CookiePolicy.ACCEPT_ALL));
        talmeDor.setApiDomain(System.getProperty("gdo.geofence.api", "https://api.door-cloud.example/api"));
        // Same as openGDO but with false for the closed state; failures are only logged, with no
        // notification or retry.
        talmeDor.setDoorState(varName, false, port, module, new ResponseObject<String>() {
            @Override
            public void success(String o) {
                sendNotification(geofenceTransitionDetails);
                Log.i(TAG, "CloseGDO Success " + o);
            }

            @Override
            public void failed(String error) {
                Log.i(TAG, "CloseGDO Error " + error);
            }
        });
    }

    private static String getErrorString(int errorCode) {
        // Only three geofence status codes get specific text; every other code maps to the generic
        // message.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Runs the location check on its own Looper thread, so the fused-location callbacks and the
     * timeout Handler have a message loop to run on; the IntentService worker only waits for it.
     */
    private class LocationThread extends Thread {

        private Intent intent;
        private FusedLocationProviderClient fusedLocationProviderClient;
        /**
         * Counts location callbacks; it is changed only on this thread's Looper, so it needs no
         * synchronisation.
         */
        int locationResultCount = 0;

        LocationThread(Intent intent, FusedLocationProviderClient fusedLocationProviderClient) {
            super("UploaderService-Uploader");
            this.intent = intent;
            this.fusedLocationProviderClient = fusedLocationProviderClient;
        }

        @Override
        public void run() throws SecurityException {
            // prepare must come before the Looper.myLooper() calls below, which return null on a
            // thread without a Looper.
            Looper.prepare();

            double lat = intent.getDoubleExtra(GeofenceTransitionsIntentService.LAT, 0d);
            double lng = intent.getDoubleExtra(GeofenceTransitionsIntentService.LNG, 0d);
            // Missing extras default to 0; a radius of 0 can never satisfy the strict less-than
            // test below, so every fix then counts as outside.
            int radius = intent.getIntExtra(GeofenceTransitionsIntentService.RADIUS, 0);

            // The provider name plays no part; this Location only holds the fence centre for
            // distanceTo.
            Location geofenceLocation = new Location("");
            geofenceLocation.setLatitude(lat);
            geofenceLocation.setLongitude(lng);

            // At most two fixes about a second apart are requested, and the request lapses after
            // twenty seconds, matching the timeout posted below.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)  // Android fused location API tries its best
                    .setInterval(1000) // 1 second
                    .setFastestInterval(900) // .9 second
                    .setNumUpdates(2)  // Quit after 2 updates or timeout.
                    .setExpirationDuration(20 * 1000); // Set to 20 seconds

            Log.i(TAG, "checkDwelling() - LatLng: " + lat + "," + lng);

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // The first result is skipped; only later fixes are evaluated.
                    if (locationResultCount > 0) {

                        // getLastLocation takes the newest fix when a result batches several.
                        Location loc = locationResult.getLastLocation();

                        // Check whether the current location lies within the geofence radius.
                        boolean insideGeofence;
                        // distanceTo returns metres, the same unit as the fence radius. With
                        // radius 100, a fix 80 m away is inside, while one exactly 100 m away
                        // counts as outside because the test is strict.
                        if (loc.distanceTo(geofenceLocation) < radius)
                            insideGeofence = true;
                        else
                            insideGeofence = false;
                        Log.i(TAG, "OnLocationResult: " + loc.getLatitude() + "," + loc.getLongitude() + " - insideGeofence: " + insideGeofence);

                        // triggerGeofence runs on this thread, inside the location callback.
                        triggerGeofence(insideGeofence, LocationThread.this.intent);
                        // Done with this intent: stop the updates and end the thread.
                        fusedLocationProviderClient.removeLocationUpdates(this);
                        // The callback runs on this thread's Looper, so myLooper returns it, and
                        // quit lets Looper.loop below return, which ends run.
                        Looper.myLooper().quit();
                    }
                    locationResultCount++;
                }
            };

            Log.i(TAG, "checkDwelling() requestLocationUpdates");
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            // Without a second fix by the request's expiry, the thread ends then.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the second fix already quit the Looper, this delayed message is discarded
                    // along with it and never runs.
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    Looper.myLooper().quit();
                }
            }, 20 * 1000);

            // Blocks until one of the two quit calls above ends the loop.
            Looper.loop();
        }
    }
}
