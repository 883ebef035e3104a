/*
 * Runs the fifth sensor-sync step, a two-phase calibration: door open first, then door closed.
 * When the view is created it takes the door and hub names from the host InstallActivity and loads
 * the door device, and the open button is enabled only once that device arrives. Each door move
 * shows a timed loading dialog; when the dialog closes, the door's last reported position is saved
 * as maxPosition or minPosition. After each move the next button calibrates the hub for that
 * state. The first calibration switches the screen to the close phase, and the second moves on to
 * the success screen. The position field is filled from socket attribute notifications while this
 * fragment is registered as a socket listener.
 */
package com.quasalor.techtronic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.util.GDOButton;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.UIResponseObject;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;
import com.talmedor.models.TiWiSocketResponse;
import com.talmedor.models.TiwiAttribute;
import com.talmedor.models.TiwiAttributeNotification;
import com.talmedor.network.SocketListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @class SensorSyncFiveFragment
 * @brief Fifth step of Sensor Synchronization.
 */
public class SensorSyncFiveFragment extends Fragment implements SocketListener {

    private final String TAG = "SensorSync StepFive";

    protected View rootView;

    /**
     * Argument key that holds the port id, so the value survives fragment recreation.
     */
    private static final String PORT_ID = "port_id";

    /**
     * Stays null until getGarageDoor's response arrives; changeDoorState and setPosition
     * dereference it.
     */
    private GarageDoor garageDoor;
    String gdoVarName, hubVarName;
    /**
     * Sensor port on the hub, read from the arguments and passed to calibrateSensor.
     */
    private int portId;
    private GDOButton nextButton, openButton, closeButton;
    /**
     * Last doorPosition value received over the socket for this door; it is 0 until the first
     * notification arrives.
     */
    int position;

    public static SensorSyncFiveFragment newInstance(final int portId) {
        SensorSyncFiveFragment fragment = new SensorSyncFiveFragment();

        Bundle args = new Bundle();
        args.putInt(PORT_ID, portId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the listener that onResume adds, so socket messages stop updating position once
        // the fragment is gone.
        TalmeDor.sharedInstance().removeSocketListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added on every resume, so position updates arrive while the screen is shown.
        TalmeDor.sharedInstance().addSocketListener(this);

        ((InstallActivity)getActivity()).adjustSensorProgressImage(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sensor_five, container, false);
        }

        // Requires the host to be InstallActivity with both GDO and hub commission data already
        // set.
        gdoVarName = ((InstallActivity) getActivity()).getGdoCommissionData().getVarName();
        hubVarName = ((InstallActivity) getActivity()).getHubCommissionData().getVarName();

        nextButton = (GDOButton) rootView.findViewById(R.id.sensor_step_five_nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first binding calibrates the open state; onCloseCallSuccess later replaces
                // this listener with one that calibrates the closed state.
                calibrateDoor(true);
            }
        });
        // Stays disabled until an open move succeeds and its loading dialog has been started.
        nextButton.setEnabled(false);

        portId = getArguments().getInt(PORT_ID);

        openButton = (GDOButton) rootView.findViewById(R.id.sensor_step_five_openButton);
        // Stays disabled until getGarageDoor supplies the door port and module id that
        // changeDoorState needs.
        openButton.setEnabled(false);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDoorState(true);
            }
        });
        closeButton = (GDOButton) rootView.findViewById(R.id.sensor_step_five_closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDoorState(false);
            }
        });

        // Runs on each view creation, re-fetching the door and creating a new garageDoor from the
        // response.
        getGarageDoor();

        return rootView;
    }


    /**
     * @brief Retrieves the individual picked garage door information
     */
    private void getGarageDoor() {
        TalmeDor.sharedInstance().getDevice(gdoVarName, new UIResponseObject<TiWiDevice>(getActivity()) {
            @Override
            public void response(TiWiDevice device) {
                Log.d(TAG, "Device Detail: " + device.getVarName() + ", " + device.getRaw());
                garageDoor = new GarageDoor(device.getVarName(), device.getRaw());

                // Only a successful fetch enables the open button; on error it stays disabled.
                openButton.setEnabled(true);
            }

            @Override
            public void error(String errorMessage) {
                Log.d(TAG, "Issue retrieving individual device. Error: " + errorMessage);
            }
        }, true);
    }

    /**
     * @brief Executes API to open/close door. Button will need to be enabled afterwards
     * @param isOpening - Open Door or Close Door
     */
    private void changeDoorState(final boolean isOpening) {
        // Sends the move using the port and module id of the loaded door. The success handlers
        // switch to the UI thread themselves before touching views.
        TalmeDor.sharedInstance().setDoorState(gdoVarName, isOpening, garageDoor.getDoorPort(), garageDoor.getDoorModuleId(), new ResponseObject<String>() {
            @Override
            public void success(String message) {
                if (isOpening) {
                    onOpenCallSuccess();
                }
                else {
                    onCloseCallSuccess();
                }
            }

            @Override
            public void failed(String errorMessage) {
                // A failure is only logged; button states and listeners stay as they were.
                Log.d(TAG, "changeDoorState() - Error: " + errorMessage);
            }
        });
    }

    /**
     * @brief TiWi Call that triggers the Sensor to Calibrate, Executes API that calibrates Sensor.
     * @param isOpening - Door is Open
     */
    private void calibrateDoor(final boolean isOpening) {

        // Calibrates the hub's sensor on portId rather than the door itself; isOpening tells the
        // hub which end state it is seeing.
        TalmeDor.sharedInstance().calibrateSensor(hubVarName, isOpening, portId, new ResponseObject<String>() {
            @Override
            public void success(String message) {
                Log.d(TAG, "calibrateDoor() - Success: " + message);

                // Open calibration succeeded, so the screen moves to the close phase; closed
                // calibration succeeded, so the flow finishes.
                if (isOpening) {
                    changeToCloseUI();
                }
                else {
                    advanceToSuccessFragment();
                }
            }

            @Override
            public void failed(String errorMessage) {
                Log.d(TAG, "calibrateDoor() - Failed: " + errorMessage);
            }
        });
    }

    /**
     * @brief Handles UI after Open Call Response is Successful
     */
    private void onOpenCallSuccess() {
        // After an open move, waits 12000 ms (12 s) and then records the reported position as
        // maxPosition.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Pause/Delay action + show loading dialog
                launchLoadingDialog(12000, true);

                // Enable Next Button
                nextButton.setEnabled(true);
            }
        });
    }

    /**
     * @brief Handles UI after Close Call Response is Successful
     */
    private void onCloseCallSuccess() {

        // After a close move, waits 16000 ms (16 s) and then records the reported position as
        // minPosition.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Pause/Delay action + show loading dialog
                launchLoadingDialog(16000, false);

                // Enable Next Button
                nextButton.setEnabled(true);
                // Rebinds next so the second press calibrates the closed state instead of the open
                // one.
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        calibrateDoor(false);
                    }
                });
            }
        });
    }

    /**
     * @brief Change the UI to handle the Close Part of the calibration.
     */
    private void changeToCloseUI() {
        // Swaps the instructions and the visible button for the close phase; next is disabled
        // again until the close move succeeds.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update Foreground Text
                TextView topText = (TextView) rootView.findViewById(R.id.sensor_five_instructions_top);
                topText.setText(getString(R.string.sensor_five_instructions_three));
                TextView bottomText = (TextView) rootView.findViewById(R.id.sensor_five_instructions_bottom);
                bottomText.setText(getString(R.string.sensor_five_instructions_four));

                // Update Buttons
                openButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.VISIBLE);

                // Disable Button until calibration
                nextButton.setEnabled(false);
            }
        });
    }

    /**
     * @brief Moves to Success Fragment
     */
    private void advanceToSuccessFragment() {
        // Replaces this step in the shared container with the success screen and adds it to the
        // back stack.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.install_fragmentLayout, SensorSyncSuccessFragment.newInstance(), "Sensor Success");
        transaction.addToBackStack("Sensor Success");
        transaction.commit();
    }

    /**
     * Sends a device update with only metaData set. For example, isMax true with position 37 sends
     * {"metaData": {"maxPosition": "37"}}; the number is sent as a string.
     */
    private void setPosition(final String deviceID, final boolean isMax, int position) {
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> metaData = new HashMap<>();
        if (isMax) {
            metaData.put("maxPosition", position + "");
        } else {
            metaData.put("minPosition", position + "");
        }

        // Send parameters
        params.put("metaData", metaData);
        TalmeDor.sharedInstance().updateDevice(deviceID, params, new UIResponseObject<TiWiDevice>(getActivity()) {
            @Override
            public void response(TiWiDevice device) {
                Log.d(TAG, "Update Device Success: " + device.getRaw());
            }

            @Override
            public void error(String errorMessage) {
                Log.d(TAG, "Update Device Error: " + errorMessage);
            }
        }, true);
    }

    /**
     * @param msDelay - time to delay (waiting)
     * @param isMax   - Used for the calibration action
     * @brief Shows dialog during loading/waiting
     */
    private void launchLoadingDialog(int msDelay, final boolean isMax) {
        // Removes any fragment already tagged "alert" so the loading dialog can take that tag.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        androidx.fragment.app.Fragment prev = getFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            fragmentTransaction.remove(prev);
            fragmentTransaction.commit();
        }

        // Set temporary loading string
        String loadingStr = getString(R.string.sensor_five_loading);
        final GDOLoadingDialogFragment dialogFragment = GDOLoadingDialogFragment.newInstance(loadingStr);
        dialogFragment.show(getFragmentManager(), "alert");

        // Pause/Delay action
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside runOnUiThread, so the handler is bound to the main thread's looper
                // and the delayed action runs there.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skip if the dialog or this fragment is no longer attached
                        if (!dialogFragment.isAdded() || getActivity() == null) {
                            return;
                        }

                        // Remove Dialog and perform action
                        dialogFragment.dismissAllowingStateLoss();

                        // Reads position only when the delay ends, so it records the latest
                        // doorPosition the socket reported after the door had time to move.
                        setPosition(garageDoor.getVarName(), isMax, position);
                    }
                }, msDelay);
            }
        });
    }


    @Override
    public void onTiwiSocketOpen(String message) {
        Log.d(TAG, "onTiwiSocketOpen: " + message);
    }

    @Override
    public void onTiwiSocketClose(String reason) {

    }

    @Override
    public void onTiwiSocketError(String error) {

    }

    @Override
    public void onTiwiSocketMessage(TiWiSocketResponse message) {
        // Ignores every socket method except attribute-update notifications.
        if (!message.getMethod().equals("wskAttributeUpdateNtfy")) {
            return;
        }

        TiwiAttributeNotification notification = new TiwiAttributeNotification(message.getVarname(), message);
        // Only notifications for the loaded door count; before getGarageDoor completes, garageDoor
        // is null and every message is ignored.
        if(garageDoor != null && notification.getVarName().equals(garageDoor.getVarName())){
            for (String moduleId : notification.getModuleResponseMap().keySet()) {

                ArrayList<TiwiAttribute> attributes = notification.getModuleResponseMap().get(moduleId);
                // Only modules whose id starts with garageDoor_ are read; if several carry
                // doorPosition, the last one seen wins.
                if (moduleId.startsWith("garageDoor_")) {
                    for (TiwiAttribute attr : attributes) {
                        if ("doorPosition".equals(attr.getAttributeName())) {
                            position = attr.getIntValue();
                        }
                    }
                }
            }
        }
    }
}
