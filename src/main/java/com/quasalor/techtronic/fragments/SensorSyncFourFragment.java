/*
 * Fourth step of the sensor sync flow: the user picks a hub sensor that is waiting for setup and
 * links it to the garage door opener being installed. getDeviceList first maps each non-hub
 * device's var name to its display name, and only then fetches the hub. That order lets
 * parseHubToRetrieveSensors label each sensor with the opener it already points at before
 * populateSpinner fills the list. nextPressed sends the chosen sensor's port with the hub and
 * opener var names. On success, launchLoadingDialog shows a wait dialog and uses pendingAdvance on
 * loadingHandler to open step five with that port after the delay, while onPause and onResume hold
 * and restart that pending step.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SensorSyncFourFragment extends Fragment {
    private final String TAG = "SensorSync StepFour";
    protected View rootView;
    private String hubVarName;
    private String gdoVarName;
    /**
     * Sensors parsed from the hub, in the same order as the spinner entries, so a spinner position
     * indexes this list directly; null until the hub reply arrives.
     */
    ArrayList<HubSensor> sensorArrayList;
    /**
     * Var name to display name for each non-hub device; it is filled before the hub is parsed so
     * gdoMac values can be resolved to names.
     */
    Map<String, String> gdoDeviceNames;
    /**
     * The step to step five while the loading dialog is up; onPause removes it from
     * loadingHandler and onResume posts it again.
     */
    private Runnable pendingAdvance;
    private Handler loadingHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InstallActivity)getActivity()).adjustSensorProgressImage(4);
        if (pendingAdvance != null) {
            // The link reply can post it while the screen is paused, so it is not posted twice.
            loadingHandler.removeCallbacks(pendingAdvance);
            loadingHandler.postDelayed(pendingAdvance, 10000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingAdvance != null) {
            loadingHandler.removeCallbacks(pendingAdvance);
        }
    }

    public static SensorSyncFourFragment newInstance() {
        return new SensorSyncFourFragment();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across onCreateView calls, so returning from the back stack reuses the
        // inflated view, while the listener is set again and the device list is reloaded each
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_four, container, false);
        }

        rootView.findViewById(R.id.sensor_step_four_nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed();
            }
        });

        // Both var names must be set before getDeviceList, since the hub lookup uses hubVarName
        // and nextPressed sends both.
        hubVarName = ((InstallActivity)getActivity()).getHubCommissionData().getVarName();
        gdoVarName = ((InstallActivity)getActivity()).getGdoCommissionData().getVarName();

        getDeviceList();

        return rootView;
    }

    public void nextPressed() {
        Spinner spinner = rootView.findViewById(R.id.sensor_four_spinner);

        // With no sensors in setup mode, or before the hub reply has arrived, Next does nothing.
        if (sensorArrayList == null || sensorArrayList.size() == 0) {
            return;
        }

        // The spinner's adapter is built from sensorArrayList in the same order, so this position
        // picks the matching HubSensor.
        int selectedSensor = spinner.getSelectedItemPosition();

        Log.d(TAG, "nextPressed - Selected Sensor: " + sensorArrayList.get(selectedSensor).key + ", Port: " + sensorArrayList.get(selectedSensor).portId);

        int portId = sensorArrayList.get(selectedSensor).portId;

        // Only a success reply shows the loading dialog; on failure the error is logged and the
        // user stays on this step.
        TalmeDor.sharedInstance().setGdoVarForSensor(hubVarName, gdoVarName, portId, new ResponseObject<String>() {
            @Override
            public void success(String s) {
                Log.d(TAG, "setGdoVarForSensor() - Success: " + s);
                launchLoadingDialog(portId);
            }

            @Override
            public void failed(String errorString) {
                Log.d(TAG, "setGdoVarForSensor() - Error: " + errorString);

            }
        });

    }

    private void advanceToStepFive(int portId) {
        // Added to the back stack so Back from step five returns here.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.install_fragmentLayout, SensorSyncFiveFragment.newInstance(portId), "Sensor Five");
        transaction.addToBackStack("Sensor Five");
        transaction.commit();
    }

    private void getDeviceList() {
        gdoDeviceNames = new HashMap<>();

        // The hub is requested only inside this reply, so gdoDeviceNames is complete before
        // parseHubToRetrieveSensors reads it.
        TalmeDor.sharedInstance().getDevices(
                new UIResponseObject<List<TiWiDevice>>(getActivity()) {
                    @Override
                    public void response(List<TiWiDevice> deviceList) {
                        // Map each non-hub device's var name to its display name
                        for (TiWiDevice device : deviceList) {
                            // Devices whose type is "gda500hub" are left out of the name map.
                            if (device.getDeviceType().equals("gda500hub")) {
                                continue;
                            }
                            // A device whose raw JSON lacks metaData.name is logged and skipped,
                            // and the loop goes on with the rest.
                            try {
                                JSONObject json = new JSONObject(device.getRaw());
                                JSONObject meta = json.getJSONObject("metaData");
                                String gdoName = meta.getString("name");

                                gdoDeviceNames.put(device.getVarName(), gdoName);
                            } catch (Exception e) {
                                Log.d(TAG, "Error parsing device list.");
                            }

                            Log.d(TAG, "Device: " + device.getVarName() + ", " + device.getRaw());
                        }

                        TalmeDor.sharedInstance().getDevice(hubVarName,
                                new UIResponseObject<TiWiDevice>(getActivity()) {
                                    @Override
                                    public void response(TiWiDevice device) {
                                        Log.d(TAG, "Device Detail: " + device.getVarName() + ", " + device.getRaw());
                                        // The hub's own raw JSON, whose attributes hold its
                                        // sensors.
                                        parseHubToRetrieveSensors(device.getRaw());
                                    }

                                    @Override
                                    public void error(String errorString) {
                                        Log.d(TAG, "Issue retrieving individual device. Error: " + errorString);
                                    }
                                }, true);
                    }

                    @Override
                    public void error(String errorString) {
                        Log.d(TAG, "Issue retrieving devices. Error: " + errorString);
                    }
                }, true);
    }

    private void parseHubToRetrieveSensors(String hubJson) {
        // A fresh list on each parse, so reloading the view does not add sensors twice.
        sensorArrayList = new ArrayList<>();
        // Any parse error ends the loop, but sensors added before it are kept and still shown.
        try {
            JSONObject attributes = new JSONObject(hubJson).getJSONObject("attributes");
            Iterator<String> iter = attributes.keys();

            while (iter.hasNext()) {
                String key = iter.next();

                // For example, key garageDoorSensor_1 with needMac.value true and portId.value 2
                // becomes a HubSensor with port 2, while needMac.value false skips it.
                if (key.startsWith("garageDoorSensor_")) {
                    JSONObject sensor = attributes.getJSONObject(key);
                    // Only sensors waiting for a GDO assignment are listed
                    boolean isInSetupMode = sensor.getJSONObject("needMac").getBoolean("value");
                    if (!isInSetupMode) {
                        continue;
                    }

                    Log.d(TAG, "Sensor is in SETUP MODE: " + isInSetupMode);
                    String gdoString = null;
                    // A gdoMac value that is not a string, such as JSON null, leaves gdoString
                    // null, and a string with no entry in gdoDeviceNames also gives null; both
                    // show as unassigned.
                    if (sensor.getJSONObject("gdoMac").get("value") instanceof String) {
                        String gdoMac = sensor.getJSONObject("gdoMac").getString("value");
                        gdoString = gdoDeviceNames.get(gdoMac);
                    }

                    int portId = sensor.getJSONObject("portId").getInt("value");

                    sensorArrayList.add(new HubSensor(key, gdoString, portId));
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Issue parsing hub JSON: " + e.getMessage());
            e.printStackTrace();
        }

        Log.d(TAG, "Sensor ArrayList count: " + sensorArrayList.size());
        // Called even after a parse error, so the spinner shows whatever was parsed.
        populateSpinner();
    }

    private void launchLoadingDialog(final int portId) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any dialog already tagged "alert" is removed in its own committed transaction before the
        // loading dialog is shown under the same tag.
        Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            transaction.remove(prev);
            transaction.commit();
        }

        final GDOLoadingDialogFragment dialog = GDOLoadingDialogFragment.newInstance(getString(R.string.sensor_four_loading));
        dialog.show(getFragmentManager(), "alert");

        // The dialog stays up for 10000 ms (10 s), then is dismissed and step five is opened.
        // Leaving this step meanwhile removes the callback, and coming back waits the 10 s again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A main-looper handler, so the delayed step dismisses the dialog and changes
                // fragments on the UI thread.
                loadingHandler = new Handler(Looper.getMainLooper());
                // pendingAdvance is assigned in the same expression that posts it, so onPause can
                // remove exactly this runnable.
                loadingHandler.postDelayed(pendingAdvance = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before advancing so a later onResume does not post it again.
                        pendingAdvance = null;
                        dialog.dismiss();
                        advanceToStepFive(portId);
                    }
                }, 10000);
            }
        });
    }

    private void populateSpinner() {
        List<String> list = new ArrayList<>();

        for (HubSensor s : sensorArrayList) {
            Log.d(TAG, "Sensor: " + s.key + ", " + s.gdoName);
            // A null gdoName, from an unset or unknown gdoMac, shows as "Sensor - Unassigned";
            // otherwise the opener's display name is shown.
            if (s.gdoName == null) {
                list.add("Sensor - Unassigned");
            } else {
                list.add("Sensor - Assigned to " + s.gdoName);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = rootView.findViewById(R.id.sensor_four_spinner);
        spinner.setAdapter(adapter);
    }

    /**
     * One setup-mode sensor from the hub: its attribute key, the display name of the opener it
     * points at (null if none), and the port sent to setGdoVarForSensor and passed to step five.
     */
    private class HubSensor {
        String key;
        String gdoName;
        int portId;

        HubSensor(String key, String gdoName, int portId) {
            this.key = key;
            this.gdoName = gdoName;
            this.portId = portId;
        }
    }
}
