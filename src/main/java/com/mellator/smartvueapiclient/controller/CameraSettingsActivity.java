package com.mellator.smartvueapiclient.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.mellator.smartvueapiclient.R;
import com.mellator.smartvueapiclient.model.Beans.AlertData;
import com.mellator.smartvueapiclient.model.Beans.CameraData;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Beans.NVRData;
import com.mellator.smartvueapiclient.model.Beans.StripeSubscriptionData;
import com.mellator.smartvueapiclient.model.Helpers.Constants;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Helpers.TimezoneHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;
import com.mellator.smartvueapiclient.view.SMVHUD;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for one camera, found by the "cameraMac" extra. The three checkbox listeners
 * send changes to the server, so code that sets a box itself must account for its listener
 * running.
 */
public class CameraSettingsActivity extends AppCompatActivity {
    LinearLayout layoutName, layoutMacAddress, layoutCloudStorage, layoutAudio, layoutOrientation, layoutDeleteCamera, layoutMotionAlerts, layoutRecording, layoutSDKVersion, layoutTimezone;
    Button btnEdit, btnCancel;
    TextView lblMacAddress, lblTimezone, lblSDKVersion;
    EditText editTextName;
    CheckBox checkBoxAlerts, checkBoxRecording, checkBoxAudio;
    Spinner spinnerOrientation;
    Integer cameraID; // ID of current camera passed from previous view
    NVRData nvr; // Reference to NVR that camera belongs to (if it's in an NVR)
    CameraData camera; // Reference to Camera being viewed from previous view
    Boolean assignCurrentCamera = false;
    Boolean isEditingName = false;
    String cameraMac;
    Boolean blockAudioSwitch = false; // Using this boolean, we will block the switch from being toggled programmatically
    Boolean blockRecordingSwitch = false; // Set while the recording box is set from the fetched status
    Boolean audioOn = false;
    Boolean audioEnabled = false;
    StripeSubscriptionData currentSubscription = null;

    List<AlertData> alerts = new ArrayList<>();
    private KProgressHUD hud;

    /**
     * The HUD is dismissed once the subscription and alert requests have each added 1. Example:
     * subscriptions arrive (1), then alerts (2), and the HUD hides. Later alert reloads push it to
     * 3 and beyond, so each one dismisses at once until onStart resets it to 0.
     */
    Integer removeHUDCounter = 0;
    Integer removeHUDRequires = 2;
    Boolean blockAlertSwitchChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings);
        // Obtain reference to cameraID we passed from previous view
        cameraID = getIntent().getIntExtra("cameraID", -1);
        // Obtain reference to cameraMac we passed from previous view
        cameraMac = getIntent().getStringExtra("cameraMac");
        // Then, obtain reference to camera with given mac
        camera =  DataCache.getInstance().getCameraByMac(cameraMac);
        // Obtain reference to NVR data for this camera
        nvr = DataCache.getInstance().getNVRWithMAC(camera.nvr_mac);
        // Link view properties
        linkViewProperties();
        setLayoutSizes();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset before the two counted requests start, so every visit needs both answers again.
        removeHUDCounter = 0;
        try {
            // This also runs on every start, not only in onCreate, so the label is rebuilt from
            // nvr.timezoneCode each time the screen comes back to the foreground.
            setTimezoneString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Obtain active subscription
        getStripeSubscriptions();
        // Obtain alert data for this NVR
        getAlerts();
        // Obtain recording status
        getCameraRecordingStatus();
        // Obtain audio enable status
        getCameraAudioStatus();
    }

    void linkViewProperties() {
        hud = SMVHUD.getSMVHUD(this);
        hud.dismiss();
        // Link layouts
        layoutName = (LinearLayout) findViewById(R.id.layoutName);
        layoutMacAddress = (LinearLayout) findViewById(R.id.layoutMacAddress);
        layoutCloudStorage = (LinearLayout) findViewById(R.id.layoutCloudStorage);
        layoutRecording = (LinearLayout) findViewById(R.id.layoutRecording);
        layoutAudio = (LinearLayout) findViewById(R.id.layoutAudio);
        layoutMotionAlerts = (LinearLayout) findViewById(R.id.layoutMotionAlerts);
        layoutTimezone = (LinearLayout) findViewById(R.id.layoutTimezone);
        layoutOrientation = (LinearLayout) findViewById(R.id.layoutOrientation);
        layoutDeleteCamera = (LinearLayout) findViewById(R.id.layoutDeleteCamera);

        layoutSDKVersion = (LinearLayout) findViewById(R.id.layoutSDKVersion);

        lblMacAddress = (TextView) findViewById(R.id.lblMacAddress);
        lblMacAddress.setText(camera.mac_address.toUpperCase()); // Set mac address label based on clicked camera

        checkBoxAlerts = (CheckBox) findViewById(R.id.checkBoxAlerts);
        checkBoxRecording = (CheckBox) findViewById(R.id.checkBoxRecording);
        checkBoxAudio = (CheckBox) findViewById(R.id.checkBoxAudio);

        checkBoxAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkBoxAlertsChanged();
            }
        });

        checkBoxRecording.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkBoxRecordingChanged();
            }
        });

        checkBoxAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                checkBoxAudioChanged();
            }
        });

        // Set camera orientation options in picker
        spinnerOrientation = findViewById(R.id.spinnerOrientation);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.camera_orientations,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrientation.setAdapter(adapter);
        spinnerOrientation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Save the selected position as the camera's orientation
                hud.show();
                // The spinner position is sent as the FLIP value, so the order of
                // R.array.camera_orientations must match the values the camera expects.
                WebService.getInstance().createOrUpdateCameraSettings(cameraID, "FLIP", String.valueOf(i), new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Refresh the camera settings
                        camera.getCameraSettings(new ApiResponse() {
                            @Override
                            public void onResponse(JSONObject obj) {
                                hud.dismiss();
                            }
                            @Override
                            public void onFailure(Throwable t) {
                                hud.dismiss();
                            }
                        });
                    }
                    @Override
                    public void onFailure(Throwable t) {
                        hud.dismiss();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d("spinner", "Chose: NONE");
            }
        });
        // Set current orientation setting as selected based on camera data
        Integer orientation = camera.getOrientation();
        // The listener is already attached, so this selection can also reach onItemSelected and
        // write FLIP with the camera's current value.
        spinnerOrientation.setSelection(orientation);

        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextName.setText(camera.name);  // Set nvr name based on clicked camera
        // When the camera's MAC equals its NVR's MAC, ignoring case, this entry is the NVR itself
        // and shows the NVR name.
        if (camera.mac_address.toUpperCase().compareTo(camera.nvr_mac.toUpperCase()) == 0) // camera is a NVR
            editTextName.setText(camera.nvr_name);
        editTextName.clearFocus();
        editTextName.setEnabled(false);
        setEditingOff();

        lblTimezone = (TextView) findViewById(R.id.lblTimezone);
        try {
            setTimezoneString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lblSDKVersion = (TextView) findViewById(R.id.lblSDKVersion);
        lblSDKVersion.setText("V" + SMVMellatorHelper.version());
    }

    /**
     * Hidden sections keep their place in the layout but get zero height with new
     * MATCH_PARENT-wide params.
     */
    public void setLayoutSizes() {
        // Hide "Delete Camera" section as otherwise specified
        if (!SMVMellatorHelper.removeCameraAbility) {
            layoutDeleteCamera.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
        // Hide "Camera Orientation" section as otherwise specified
        if (!SMVMellatorHelper.cameraOrientationAbility) {
            layoutOrientation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
        // Hide "Motion Alerts" section as otherwise specified
        if (!SMVMellatorHelper.switchMotionAlertAbility) {
            layoutMotionAlerts.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
        // Hide "Start/Stop Recording" section as otherwise specified
        if (!SMVMellatorHelper.switchRecordingAbility) {
            layoutRecording.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
        // Hide "Manage Subscriptions" section as otherwise specified
        if (!SMVMellatorHelper.manageSubscriptionAbility) {
            layoutCloudStorage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
        // Hide "Show SDK Settings Label" section as otherwise specified
        if (!SMVMellatorHelper.showsSDKSettingsLabel) {
            layoutSDKVersion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            // width, height, usually in pixels
        }
    }

    void setTimezoneString() throws JSONException {
        // First, get reference to the timezones file within the app
        JSONArray timezoneArray = TimezoneHelper.getTimezoneData(getBaseContext());
        // The label stays "N/A" when the NVR has no timezone code or no entry's "code" matches it.
        // The first match wins.
        lblTimezone.setText("N/A");
        // Second, go through timezones and find the one matching the timezone code
        for (int i = 0; i < timezoneArray.length(); i++) {
            JSONObject timezoneObject = timezoneArray.getJSONObject(i);
            if (nvr.timezoneCode != null) {
                if (timezoneObject.getString("code").compareTo(nvr.timezoneCode) == 0) {
                    lblTimezone.setText(timezoneObject.getString("tz"));
                    break;
                }
            }
        }
    }

    void getCameraRecordingStatus() {
        // When this function is initially called, we enable the switch
        checkBoxRecording.setEnabled(true);
        // Get recording status
        WebService.getInstance().getCameraRecordingStatus(cameraID, new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Boolean isSuspended = (jsonObject.getJSONObject("message").getJSONObject("details").getBoolean("is_suspended"));
                    // The flag makes checkBoxRecordingChanged skip this change, so setting the box
                    // here does not act as if the user had toggled it.
                    blockRecordingSwitch = true;
                    checkBoxRecording.setChecked(!isSuspended);
                    blockRecordingSwitch = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Throwable t) {
                Log.d("status", "failed: " + t.getMessage());
                checkBoxRecording.setEnabled(false);
            }
        });
    }

    void getCameraAudioStatus() {
        // Block the change handler while the switch is set from the camera settings
        blockAudioSwitch = true;
        camera.getCameraSettings(new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                checkBoxAudio.setEnabled(true);
                Boolean muteOn = null;
                try {
                    // Check what the mute status is from the camera settings
                    // If muted, set audio on slider to OFF
                    // If not muted, set audio on slider to ON
                    muteOn = camera.cameraSettingsJSON.getBoolean("MUTE");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the camera settings or mute setting was not retrieved, ensure slider is off
                if (camera.cameraSettingsJSON == null || muteOn == null)
                    audioOn = false;
                else
                    audioOn = !muteOn;
                blockAudioSwitch = true;
                checkBoxAudio.setChecked(audioOn);
                blockAudioSwitch = false;
            }
            @Override
            public void onFailure(Throwable t) {
                audioOn = false;
                checkBoxAudio.setEnabled(false);
                blockAudioSwitch = true;
                checkBoxAudio.setChecked(audioOn);
                blockAudioSwitch = false;
            }
        });
    }

    void getAlerts() {
        hud.show();
        //  Step 1: Reset Alerts Array
        alerts.clear();
        // Step 2: Obtain alert data
        WebService.getInstance().getAllNVRAlerts(DataCache.getInstance().getCameraByMac(cameraMac).nvr_id, new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONArray alertsArray = jsonObject.getJSONArray("message");
                    for (int i = 0 ; i < alertsArray.length(); i++) {
                        AlertData alert = new AlertData(alertsArray.getJSONObject(i));
                        alerts.add(alert);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Step 3: Verify current status of the alert switch
                checkCurrentAlertSwitch();

                checkHUDStatus(1);
            }

            @Override
            public void onFailure(Throwable t) {
                checkCurrentAlertSwitch();
                checkHUDStatus(1);
            }
        });
    }

    void checkHUDStatus(Integer val) {
        removeHUDCounter = removeHUDCounter + val;
        if (removeHUDCounter >= removeHUDRequires) {
            hud.dismiss();
        }
    }

    /**
     * The alerts switch is on only when an alert named "PUSH_" plus the upper-case MAC exists.
     * Creating and removing alerts must use this same name.
     */
    void checkCurrentAlertSwitch() {
        blockAlertSwitchChange = true;
        checkBoxAlerts.setChecked(false);
        for (AlertData alert : alerts) {
            if (alert.name.compareTo("PUSH_" + cameraMac.toUpperCase()) == 0) {
                // Set again because the setChecked(false) above may already have consumed the flag
                // in the change handler.
                blockAlertSwitchChange = true;
                checkBoxAlerts.setChecked(true);
                break;
            }
        }
        // Cleared in case setChecked did not change the state, so the listener never ran and never
        // cleared it.
        blockAlertSwitchChange = false;
    }

    void createNewAlertObject() {
        hud.show();
        // By default, we will set the type to post if it's set
        Integer alertType = Constants.NotificationTypes.PUSH;
        // POST is used whenever a callback URL is configured, and PUSH otherwise.
        if (WebService.getInstance().pushNotificationCallbackUrl != null)
            alertType = Constants.NotificationTypes.POST;
        // The alert covers the whole day, from 00:00:00 to 23:59:59.
        SMVMellatorHelper.setupAlertForCameraMac(cameraMac, "PUSH_" + cameraMac.toUpperCase(), Constants.AlertTypes.MOTION, alertType, "00:00:00", "23:59:59", WebService.getInstance().pushNotificationCallbackUrl, null, "1111111", new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // Success and failure both reload alerts, so the switch is resynced with what the
                // server actually holds.
                getAlerts();
            }
            @Override
            public void onFailure(Throwable t) {
                getAlerts();
            }
        });
    }

    void removePreviousAlertObjects() {
        hud.show();
        SMVMellatorHelper.removeAlertsWithName(DataCache.getInstance().getCameraByMac(cameraMac).nvr_id, alerts, "PUSH_" + cameraMac.toUpperCase(), new ApiResponse() {
            @Override
            public void onResponse(JSONObject response) {
                getAlerts();
            }

            @Override
            public void onFailure(Throwable error) {
                getAlerts();
            }
        });
    }

    void getStripeSubscriptions() {
        hud.show();
        currentSubscription = null; // Reset active subscription before obtaining available ones
        WebService.getInstance().getAllSubscriptions(new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    JSONObject messageObject = jsonObject.getJSONObject("message");
                    JSONArray dataArray = messageObject.getJSONArray("data");
                    for (int i = 0 ; i < dataArray.length(); i++) {
                        StripeSubscriptionData subscription = new StripeSubscriptionData(dataArray.getJSONObject(i));
                        // Only "active" or "trialing" subscriptions whose "camera" metadata
                        // matches this MAC, ignoring case, count. When several match, the last one
                        // in the list is kept.
                        if (subscription.status.compareTo("active") == 0 || subscription.status.compareTo("trialing") == 0) {
                            if (subscription.metadata.get("camera") != null) {
                                if (subscription.metadata.get("camera").toUpperCase().compareTo(cameraMac.toUpperCase()) == 0) {
                                    currentSubscription = subscription; // This camera has an active subscription
                                }
                            }
                        } else {
                            Log.d("subscriptions", "non-active subscription with status: " + subscription.status);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is reached even after a parse error, so the HUD counter still advances.
                checkHUDStatus(1);
            }

            @Override
            public void onFailure(Throwable t) {
                checkHUDStatus(1);
                Log.d("error", t.getMessage());
            }
        });
    }

    public void btnManageSubscriptionsPressed(View view) {
        if (hud != null)
            hud.dismiss();
        // Open screen for the developer to control subscriptions
        Intent intent = new Intent(this, AssignSubscriptionsActivity.class);
        // assignCurrentCamera is set only by the recording toggle and is never cleared here, so
        // later presses also pass this MAC.
        if (assignCurrentCamera)
            intent.putExtra("cameraMac", cameraMac);
        startActivity(intent); // Initialize AssignSubscriptionsActivity
    }

    void checkBoxAlertsChanged() {
        if (blockAlertSwitchChange) {
            blockAlertSwitchChange = false; // alert change is blocked from being toggled
            return;
        }
        if (checkBoxAlerts.isChecked()) { // Check if alerts are on
            createNewAlertObject();
        } else {
            removePreviousAlertObjects();
        }
    }

    void checkBoxRecordingChanged() {
        if (blockRecordingSwitch)
            return;
        if (checkBoxRecording.isChecked()) { // Check if recording is on
            // Without an active subscription, turning recording on opens the subscription screen
            // instead of calling the server. The box stays checked.
            if (currentSubscription == null) { // This camera doesn't have a subscription
                // Allow the developer to choose a camera through our UI
                assignCurrentCamera = true;
                if (SMVMellatorHelper.manageSubscriptionAbility)
                    btnManageSubscriptionsPressed(null);
            } else {
                // Resume recordings for this camera
                WebService.getInstance().resumeCameraRecording(this.cameraID, new ApiResponse() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d("Success","armed");
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d("Error","armed");
                    }
                });
            }
        } else {
            // Suspend recordings for this camera
            WebService.getInstance().suspendCameraRecording(this.cameraID, new ApiResponse() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    Log.d("Success","disarmed");
                }
                @Override
                public void onFailure(Throwable t) {
                    Log.d("Error","disarmed");
                }
            });
        }
    }

    void checkBoxAudioChanged() {
        if (blockAudioSwitch) {
            blockAudioSwitch = false; // Audio switch is initially blocked from being toggled to display the correct status of the switch
            return;
        }
        CameraSettingsActivity activity = this;
        // MUTE is the inverse of the box, sent as a string. For example, checked sends "false".
        WebService.getInstance().createOrUpdateCameraSettings(cameraID, "MUTE", String.valueOf(!checkBoxAudio.isChecked()), new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String status_message = "";
                if (checkBoxAudio.isChecked()) // Check if audio is on
                    status_message += "Audio is turned on.";
                else
                    status_message += "Audio is turned off.";

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Success");
                alert.setMessage(status_message);
                alert.setCancelable(true);
                // Add a button
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
            }
            @Override
            public void onFailure(Throwable t) {
                String status_message = "";
                // The message is built before the revert below, so it names the state the user
                // asked for.
                if (checkBoxAudio.isChecked()) // Check if audio is on
                    status_message += "Couldn't turn on audio. Please try again later.";
                else
                    status_message += "Couldn't turn off audio. Please try again later.";

                // Reverting the box would fire the handler again, so the flag makes it skip that
                // one change.
                blockAudioSwitch = true;
                checkBoxAudio.setChecked(!checkBoxAudio.isChecked());

                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle("Error");
                alert.setMessage(status_message);
                alert.setCancelable(true);
                // Add a button
                alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.create().show();
            }
        });
    }

    public void btnRemoveCameraPressed(View view) {
        // This screen only records the MAC in cameraMacToRemove and closes.
        SMVMellatorHelper.cameraMacToRemove = cameraMac; // Flag this camera for removal
        finish(); // Close this screen
    }

    public void btnEditPressed(View view) {
        if (!isEditingName)
            setEditingOn(); // Begin editing name
        else {
            // The field is disabled before saveName runs, but its text is still read for the
            // request.
            setEditingOff(); // Stop editing and save the name
            saveName();
        }
    }

    public void btnCancelPressed(View view) {
        editTextName.setText(camera.name); // Reset name to original name in case it was changed
        setEditingOff();
    }

    void setEditingOn() {
        isEditingName = true;
        btnEdit.setText("Save");
        editTextName.setEnabled(true);
        editTextName.requestFocus();
        btnCancel.setVisibility(View.VISIBLE);
    }

    void setEditingOff() {
        isEditingName = false;
        btnEdit.setText("Edit");
        editTextName.setEnabled(false);
        editTextName.clearFocus();
        btnCancel.setVisibility(View.INVISIBLE);
    }

    void saveName() {
        hud.show();
        // The name is saved on the NVR by nvr_id. camera.name changes only on success, and on
        // failure the field goes back to it.
        WebService.getInstance().changeNVRName(camera.nvr_id, editTextName.getText().toString(), new ApiResponse() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                hud.dismiss();
                camera.name = editTextName.getText().toString();
            }
            @Override
            public void onFailure(Throwable t) {
                hud.dismiss();
                editTextName.setText(camera.name); // Reset name to original name
            }
        });
    }

    public void btnChangeTimezonePressed(View view) {
        Intent intent = new Intent(this, TimeZoneActivity.class);
        // The NVR id and current timezone code go to TimeZoneActivity as extras.
        intent.putExtra("nvrID", nvr.id);
        intent.putExtra("timezoneCode", nvr.timezoneCode);
        startActivity(intent);
    }
}
