/*
 * Lets the user pick a garage door from a list passed in the launching intent, place a point on a
 * Google map and choose a radius. It then registers one Play services geofence whose transitions
 * start GeofenceTransitionsIntentService with that door's details. onCreate loads the saved JSON
 * settings and the door list, fills the spinner and requests the map asynchronously. onMapReady
 * checks permissions, then getLocation starts location updates, restores saved values and only
 * after that attaches the control listeners, so restoring the controls does not register
 * geofences. The marker, radius and switches are shared state: startGeofence reads them whenever a
 * control changes, and onDestroy persists them.
 */
package com.quasalor.techtronic.activities.settings.account;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.quasalor.techtronic.util.geofencing.GeofenceTransitionsIntentService;
import com.talmedor.TalmeDor;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceActivity extends FragmentActivity implements OnMapReadyCallback {
    private static final String TAG = "GeofenceActivity";

    /**
     * One fixed id is used for both adding and removing, so only one geofence exists per app;
     * adding again with this id replaces the earlier registration.
     */
    public static final String REQUEST_ID = "GDO Geofence";

    /**
     * Keys of the stored settings JSON; saveSettings always writes all nine, which is why
     * setValues treats fewer than nine entries as no saved settings.
     */
    public static final String VARNAME = "VAR_NAME";
    public static final String PORT = "PORT_ID";
    public static final String MODULE = "MODULE_ID";
    public static final String ENABLED = "ENABLED";
    public static final String OPEN = "OPEN";
    public static final String CLOSE = "CLOSE";
    public static final String LAT = "LAT";
    public static final String LNG = "LNG";
    public static final String RADIUS = "RADIUS";
    public static final String GDO_LIST = "GDO_LIST";

    /**
     * Smallest radius in meters and the offset added to seek bar progress: progress 0 gives 200 m,
     * progress 300 gives 500 m.
     */
    public static final int MIN_RADIUS = 200;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to checkPermissions' request.
     */
    private final int PERMISSION_REQUEST_CODE = 1234;

    private GoogleMap map;
    private ArrayList<GarageDoor> gdoList;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LatLng currentLatLng;

    private JSONObject geofenceSettings;

    /**
     * When true, each location update moves the marker to the device's position; only the
     * no-saved-settings branch of setValues sets it.
     */
    private boolean useCurrent = false;

    /**
     * Geofence and circle radius in meters, kept as seek bar progress plus MIN_RADIUS.
     */
    int radius = MIN_RADIUS;
    /**
     * Kept so showGeofence can re-add the marker after clearing the map.
     */
    MarkerOptions markerOptions;
    Marker locationMarker;
    TextView radiusTextView;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_geofence);
        radiusTextView = findViewById(R.id.geofence_radiusValue);

        // If loading or parsing fails, this empty object remains, and its length of 0 sends
        // setValues to its defaults branch.
        geofenceSettings = new JSONObject();
        try {
            geofenceSettings = new JSONObject(UserCredentialUtil.getUserGeofenceSettings(this, TalmeDor.sharedInstance().getUser().getVarName()));
        } catch (JSONException je) {
            je.printStackTrace();
        }

        gdoList = new ArrayList<>();

        // The cast is unchecked; if the call throws, the empty list from above is kept.
        try {
            gdoList = (ArrayList<GarageDoor>) getIntent().getSerializableExtra(GDO_LIST);
        } catch (Exception e) {
            Log.d(TAG, "Unable to retrieve GDO List");
        }

        // With no doors, the dialog closes the activity on dismiss, and returning early leaves
        // fusedLocationClient null, which onDestroy checks.
        if (gdoList.size() < 1) {
            showAlertDialog(getString(R.string.account_settings_geofence), getString(R.string.geofence_no_gdos));
            return;
        }

        // Spinner positions match gdoList indices; saveSettings, setValues and
        // createGeofencePendingIntent all rely on that to map the selection back to a door.
        String[] gdoArray = new String[gdoList.size()];
        for (int i = 0; i < gdoList.size(); i++) {
            gdoArray[i] = gdoList.get(i).getFriendlyName();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, gdoArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner gdoSpinner = findViewById(R.id.geofence_gdoSpinner);
        gdoSpinner.setAdapter(adapter);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Stores every fix in currentLatLng so setCurrentLocation can use the latest one later.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                currentLatLng = new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude());
                if (useCurrent) {
                    markLocation(currentLatLng);
                }
            }
        };

        radiusTextView.setText(radius + "");

        // The map arrives later through onMapReady, and permission checks, value restoring and
        // listeners all wait for it.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.geofence_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client is not created when there are no GDOs to configure
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        saveSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    /**
     * Writes nothing until a location has been marked. Otherwise it builds a fresh object holding
     * all nine keys and replaces the stored settings. The radius comes from the seek bar progress
     * plus MIN_RADIUS, the same way the seek bar listener derives the radius field.
     */
    private void saveSettings() {
        if (locationMarker == null) {
            return;
        }

        // This local object shadows the field, so the settings loaded in onCreate are not changed
        // here.
        JSONObject geofenceSettings = new JSONObject();
        try {
            Spinner gdoSpinner = findViewById(R.id.geofence_gdoSpinner);
            int index = gdoSpinner.getSelectedItemPosition();

            Switch enabledSwitch = findViewById(R.id.geofence_enabledSwitch);
            geofenceSettings.put(ENABLED, enabledSwitch.isChecked());

            Switch openSwitch = findViewById(R.id.geofence_openSwitch);
            geofenceSettings.put(OPEN, openSwitch.isChecked());

            Switch closeSwitch = findViewById(R.id.geofence_closeSwitch);
            geofenceSettings.put(CLOSE, closeSwitch.isChecked());

            SeekBar radiusSeekBar = findViewById(R.id.geofence_radiusSeekBar);
            geofenceSettings.put(RADIUS, radiusSeekBar.getProgress() + MIN_RADIUS);

            geofenceSettings.put(VARNAME, gdoList.get(index).getVarName());
            geofenceSettings.put(PORT, gdoList.get(index).getDoorPort());
            geofenceSettings.put(MODULE, gdoList.get(index).getDoorModuleId());
            geofenceSettings.put(LAT, locationMarker.getPosition().latitude);
            geofenceSettings.put(LNG, locationMarker.getPosition().longitude);

            UserCredentialUtil.setUserGeofenceSettings(this, TalmeDor.sharedInstance().getUser().getVarName(), geofenceSettings.toString());
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Any stored object with fewer than nine entries counts as absent. The controls are then
     * reset, the radius goes back to the minimum, and the marker is left to follow the device.
     */
    private void setValues() {
        Log.d(TAG, "setValues() - geofenceSettings: " + geofenceSettings);
        if (geofenceSettings == null || geofenceSettings.length() < 9) {
            Log.d(TAG, "Saved Settings are null.");
            Switch openSwitch = findViewById(R.id.geofence_openSwitch);
            openSwitch.setChecked(false);

            Switch closeSwitch = findViewById(R.id.geofence_closeSwitch);
            closeSwitch.setChecked(false);

            SeekBar radiusSeekBar = findViewById(R.id.geofence_radiusSeekBar);
            radiusSeekBar.setProgress(0);

            radius = MIN_RADIUS;
            radiusTextView.setText(radius + "");

            useCurrent = true;

            Switch enabledSwitch = findViewById(R.id.geofence_enabledSwitch);
            enabledSwitch.setChecked(false);
            return;
        }

        try {
            String varName = geofenceSettings.getString(VARNAME);
            // Linear search by varName; if the saved door is no longer in the list, the spinner
            // keeps its current selection.
            int i = 0;
            while (i < gdoList.size() && !gdoList.get(i).getVarName().equals(varName)) {
                i++;
            }
            Spinner gdoSpinner = findViewById(R.id.geofence_gdoSpinner);
            if (i < gdoList.size()) {
                gdoSpinner.setSelection(i);
            }

            // A stored radius below the minimum, for example 150, gives -50, which is clamped to 0
            // so the seek bar sits at its start.
            int progess = geofenceSettings.getInt(RADIUS) - MIN_RADIUS;
            if (progess < 0) {
                progess = 0;
            }

            Switch openSwitch = findViewById(R.id.geofence_openSwitch);
            openSwitch.setChecked(geofenceSettings.getBoolean(OPEN));

            Switch closeSwitch = findViewById(R.id.geofence_closeSwitch);
            closeSwitch.setChecked(geofenceSettings.getBoolean(CLOSE));

            SeekBar radiusSeekBar = findViewById(R.id.geofence_radiusSeekBar);
            radiusSeekBar.setProgress(progess);

            radius = geofenceSettings.getInt(RADIUS);
            radiusTextView.setText(radius + "");

            double lat = geofenceSettings.getDouble(LAT);
            double lng = geofenceSettings.getDouble(LNG);

            // Safe to draw here because setValues runs only after onMapReady has set map.
            markLocation(new LatLng(lat, lng));

            Switch enabledSwitch = findViewById(R.id.geofence_enabledSwitch);
            enabledSwitch.setChecked(geofenceSettings.getBoolean(ENABLED));
        } catch (JSONException je) {
            Log.d(TAG, "Error parsing JSON");
        }
    }

    /**
     * Every change re-registers the geofence through startGeofence, which does nothing while the
     * enabled switch is off. Turning the enabled switch off removes the geofence.
     */
    private void setListeners() {
        Spinner gdoSpinner = findViewById(R.id.geofence_gdoSpinner);
        gdoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                startGeofence();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Switch enabledSwitch = findViewById(R.id.geofence_enabledSwitch);
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    startGeofence();
                } else {
                    removeGeofence();
                }
            }
        });

        Switch openSwitch = findViewById(R.id.geofence_openSwitch);
        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startGeofence();
            }
        });

        Switch closeSwitch = findViewById(R.id.geofence_closeSwitch);
        closeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                startGeofence();
            }
        });

        SeekBar radiusSeekBar = findViewById(R.id.geofence_radiusSeekBar);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only user drags change the radius; while dragging, only the circle is redrawn,
                // and registration waits for the release in onStopTrackingTouch.
                if (fromUser) {
                    radius = i + MIN_RADIUS;
                    radiusTextView.setText(radius + "");
                    showGeofence();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startGeofence();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady()");
        map = googleMap;
        checkPermissions();
    }

    /**
     * Location updates start only when both permissions are already granted; otherwise both are
     * requested and the result arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {

            getLocation();

        } else {
            Log.d(TAG, "askPermission()");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WAKE_LOCK},
                    PERMISSION_REQUEST_CODE
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Only the first result is checked, which is ACCESS_FINE_LOCATION given the order
                // of the request array; an empty or denied result closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    permissionsDenied();
                }
                break;
        }
    }

    /**
     * Asks for high-accuracy fixes about every second, and at most every 900 ms. The guard returns
     * only when all three permissions are missing. In that case values are never restored and
     * listeners never attached.
     */
    private void getLocation() {
        Log.d(TAG, "getLocation()");
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(900);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Called from map and permission callbacks on the main thread, so myLooper delivers
        // location results there, where views can be touched.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        setValues();
        setListeners();
    }

    private void permissionsDenied() {
        Log.w(TAG, "permissionsDenied()");
        finish();
    }

    /**
     * The title shows the raw coordinates, for example "51.5, -0.12". The camera zooms to level
     * 14. Without a map, only markerOptions is updated and no marker is created.
     */
    private void markLocation(LatLng latLng) {
        String title = latLng.latitude + ", " + latLng.longitude;

        markerOptions = new MarkerOptions().position(latLng).title(title);

        if (map != null) {
            // A new marker is added each time; showGeofence then clears the map and re-adds one,
            // so only one marker stays visible.
            locationMarker = map.addMarker(markerOptions);
            CameraUpdate myLoc = CameraUpdateFactory.newLatLngZoom(latLng, 14f);
            map.animateCamera(myLoc);

            showGeofence();
        }
    }

    /**
     * Redraws from scratch: clearing removes the old marker and circle, so locationMarker must be
     * replaced with the newly added marker or it would point at a removed one.
     */
    private void showGeofence() {
        if (locationMarker == null) {
            return;
        }
        CircleOptions circleOptions;

        float geofenceRadius = radius;

        circleOptions = new CircleOptions().center(locationMarker.getPosition())
                .strokeColor(Color.argb(50, 70, 70, 70))
                .fillColor(Color.argb(100, 150, 150, 150))
                .radius(geofenceRadius);

        map.clear();

        locationMarker = map.addMarker(markerOptions);

        map.addCircle(circleOptions);
    }

    /**
     * A circle around the given point with the current radius, never expiring, reporting both
     * entering and leaving.
     */
    private Geofence createGeofence(LatLng latLng) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(REQUEST_ID)
                .setCircularRegion(latLng.latitude, latLng.longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();

        return geofence;
    }

    /**
     * With INITIAL_TRIGGER_ENTER, a device already inside the circle when the geofence is
     * registered gets an enter event right away.
     */
    private GeofencingRequest createGeofenceRequest(Geofence geofence) {
        GeofencingRequest geofenceRequest = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();

        return geofenceRequest;
    }

    /**
     * Packs the selected door, the open and close choices, the centre, the radius and the
     * registration time into the service intent. Request code 0 with FLAG_UPDATE_CURRENT reuses
     * one PendingIntent and overwrites its extras on each registration. Requires locationMarker to
     * be non-null, which startGeofence checks first.
     */
    private PendingIntent createGeofencePendingIntent() {
        Spinner gdoSpinner = findViewById(R.id.geofence_gdoSpinner);
        int index = gdoSpinner.getSelectedItemPosition();

        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        intent.putExtra("GDO_VAR_NAME", gdoList.get(index).getVarName());
        intent.putExtra("GDO_PORT", gdoList.get(index).getDoorPort());
        intent.putExtra("GDO_MODULE", gdoList.get(index).getDoorModuleId());

        Switch openSwitch = findViewById(R.id.geofence_openSwitch);
        intent.putExtra("GEOFENCE_OPEN", openSwitch.isChecked());

        Switch closeSwitch = findViewById(R.id.geofence_closeSwitch);
        intent.putExtra("GEOFENCE_CLOSE", closeSwitch.isChecked());

        intent.putExtra("LAT", locationMarker.getPosition().latitude);
        intent.putExtra("LNG", locationMarker.getPosition().longitude);
        intent.putExtra("RADIUS", radius);
        intent.putExtra("START_TIME", System.currentTimeMillis());

        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes by the shared id; the returned task is not observed, so a failure goes unnoticed
     * here.
     */
    private void removeGeofence() {
        Log.d(TAG, "removeGeofence");

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);
        geofencingClient.removeGeofences(Collections.singletonList(REQUEST_ID));
    }

    /**
     * Called on every control change. It registers only when the enabled switch is on and a
     * location has been marked.
     */
    private void startGeofence() {
        Switch enabledSwitch = findViewById(R.id.geofence_enabledSwitch);
        if (!enabledSwitch.isChecked()) {
            return;
        }
        if (locationMarker != null) {
            Geofence geofence = createGeofence(locationMarker.getPosition());
            GeofencingRequest geofencingRequest = createGeofenceRequest(geofence);

            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(this);

            // addGeofences throws SecurityException if location permission has been revoked since
            // the check; it is logged and the geofence is not registered.
            try {
                geofencingClient.addGeofences(geofencingRequest, createGeofencePendingIntent());
            } catch (SecurityException se) {
                Log.d(TAG, "Missing permission");
            }
        } else {
            Log.e(TAG, "Geofence marker is null");
        }
    }

    /**
     * Any earlier "alert" dialog is removed before a new one is shown, and dismissing the new one
     * closes the activity.
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction ft;
        Fragment previousFragment;
        ft = getSupportFragmentManager().beginTransaction();
        previousFragment = getSupportFragmentManager().findFragmentByTag("alert");
        if (previousFragment != null) {
            ft.remove(previousFragment);
            // The transaction is committed only when there is a fragment to remove.
            ft.commit();
        }

        GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
        dialog.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Its View parameter fits a layout click handler. It moves the marker to the last received fix
     * and registers the geofence there if enabled.
     */
    public void setCurrentLocation(View view) {
        // No location update has arrived yet
        if (currentLatLng == null) {
            return;
        }
        markLocation(currentLatLng);
        startGeofence();
    }
}
