package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InfoActivity;
import com.quasalor.techtronic.fragments.GDOConfirmationDialogFragment;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.fragments.InviteUserDialogFragment;
import com.quasalor.techtronic.modules.Module;
import com.quasalor.techtronic.util.GDOConstants;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.SegmentedToggleSwitch;
import com.quasalor.techtronic.util.TimeZoneUtil;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.talmedor.Constants.DEBUG;

/**
 * Class to allow for the configuration of the GDO. These include:
 * <ul>
 * <li>Friendly Name
 * <li>Common Settings
 * <li>Notification Settings
 * <li>Invited users for the GDO
 * </ul>
 * This Activity has the option to remove the GDO from an accounts list of devices.
 */
public class GDOSettingsActivity extends FragmentActivity {

    public static final String TAG = "GDO Settings";
    public static final String GARAGE_DOOR = "settings_garage_door";
    public static final String CAMERA_PREFIX = "Camera_";
    /**
     * This request code is shared by every child settings activity, and onActivityResult does not
     * tell them apart.
     */
    public static final int REQUEST_CODE = 100;
    /**
     * This result code is handed back to the caller when the door was removed from the account.
     */
    public static final int REMOVED_GDO = 99;

    private GarageDoor garageDoor;
    private SegmentedToggleSwitch unitsToggleSwitch;
    private Switch heightSettingsSwitch;
    private RadioGroup unitsRadioGroup;
    private RadioButton fiveInchRadioButton;
    private RadioButton eighteenInchRadioButton;
    private RadioButton thirtySixInchRadioButton;
    private RadioButton customInchRadioButton;
    private SeekBar customHeightSeekBar;
    private TextView customHeightTextView;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView, and the custom title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_gdo_settings);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView)findViewById(R.id.titlebar_header_text)).setText(R.string.activity_home_garage_door_opener);

        if(getIntent().hasExtra(GARAGE_DOOR)) {
            garageDoor = (GarageDoor) getIntent().getExtras().getSerializable(GARAGE_DOOR);
        }

        // Every later step dereferences garageDoor, so the activity closes when there is no door
        // extra.
        if(garageDoor == null) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.settings_firmware_value)).setText(garageDoor.getFirmwareVersion());

        unitsToggleSwitch = (SegmentedToggleSwitch)findViewById(R.id.settings_gdo_measurementUnitSwitch);
        heightSettingsSwitch = (Switch)findViewById(R.id.settings_gdo_heightSettingSwitch);
        unitsRadioGroup = (RadioGroup)findViewById(R.id.settings_gdo_unitsRadioGroup);
        fiveInchRadioButton = (RadioButton) findViewById(R.id.settings_gdo_radioSixInch);
        eighteenInchRadioButton = (RadioButton) findViewById(R.id.settings_gdo_radioEighteenInch);
        thirtySixInchRadioButton = (RadioButton) findViewById(R.id.settings_gdo_radioThirtySixInch);
        customInchRadioButton = (RadioButton) findViewById(R.id.settings_gdo_radioCustom);
        customHeightSeekBar = (SeekBar)findViewById(R.id.settings_gdo_customHeightSeekbar);
        customHeightTextView = (TextView)findViewById(R.id.settings_gdo_customHeightTextView);

        adjustTextSizes();
        setListeners();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so triggers, invites and the name are re-read after each
        // child activity returns.
        getTriggers();
        getInvites();
        ((TextView)findViewById(R.id.settings_renameGdoValue)).setText(garageDoor.getFriendlyName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE) {
            if(DEBUG)
                Log.d(TAG, "onActivityResult-  Result Code: " + resultCode);
            // Child activities return result code 1 with the updated door under GARAGE_DOOR,
            // though they are launched with it under "garage_door_tag". onActivityResult runs
            // before onResume, so the door set here is the one onResume reloads.
            if(resultCode == 1 && data.hasExtra(GARAGE_DOOR)) {
                if(DEBUG)
                    Log.d(TAG, "Updating GDO!");
                garageDoor = (GarageDoor) data.getSerializableExtra(GARAGE_DOOR);
            }
        }
    }

    /**
     * Function to make sure the View text size is appropriate for long texts
     */
    private void adjustTextSizes() {
        TextView textView = (TextView)findViewById(R.id.settings_gdo_doorOpenLongerThanText);
        // Texts longer than 26 characters (22 for the title below) get a 16 dip bold face from the
        // asset, or 18 dip for the title.
        if(textView.getText().length() > 26) {
            Typeface tf = Typeface.createFromAsset(this.getAssets(), "TTI-Brand-Bold.otf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(tf);
        }

        textView = (TextView)findViewById(R.id.settings_gdo_openAfterText);
        if(textView.getText().length() > 26) {
            Typeface tf = Typeface.createFromAsset(this.getAssets(), "TTI-Brand-Bold.otf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTypeface(tf);
        }

        textView = (TextView) findViewById(R.id.titlebar_header_text);
        if(textView.getText().length() > 22) {
            Typeface tf = Typeface.createFromAsset(this.getAssets(), "TTI-Brand-Bold.otf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            textView.setTypeface(tf);
        }
    }

    /**
     * Back Button Listener set through xml
     * @param view
     */
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    /**
     * Button for removing a GDO from the Users device list
     *
     * @param view
     */
    public void removeGdo(View view) {
        String message = getString(R.string.activity_settings_gdo_remove_from_account_message_1) + " " +
                garageDoor.getFriendlyName() + " " + getString(R.string.activity_settings_gdo_remove_from_account_message_2);

        showRemovalAlertDialog(getString(R.string.activity_settings_gdo_remove_from_account_title), message);
    }

    /**
     * Show the user invite dialog
     */
    public void inviteUser() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //remove old dialog in use
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        final InviteUserDialogFragment dialog = InviteUserDialogFragment.newInstance();
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailValue = dialog.getEmailValue();
                Log.d(TAG, "Entered Email: " + emailValue);
                TalmeDor.sharedInstance().inviteUser(garageDoor.getVarName(), emailValue, new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        Log.d(TAG, "Success: " + response);
                        // The success response is parsed as an invite list, so it must hold an
                        // "inviteList" object; otherwise the shown list is emptied.
                        parseInviteList(response);
                    }

                    @Override
                    public void failed(String response) {
                        Log.d(TAG, "Failed: " + response);
                    }
                });
                // The dialog is dismissed as soon as the request is sent, not when it is answered.
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Shows the confirmation dialog for removing the GDO from the account.
     * On confirmation the GDO is removed and the activity finishes.
     *
     * @param title Title to be shown
     * @param message Message to be shown
     */
    private void showRemovalAlertDialog(String title, String message) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //remove old dialog in use
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        //Show the ? Dialog
        final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(title, message);
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TalmeDor.sharedInstance().removeDevice(garageDoor.getVarName(), new ResponseObject<String>(){
                    @Override
                    public void success(String response) {
                        if(DEBUG) {
                            Log.d(TAG, "Successfully removed " + garageDoor.getFriendlyName());
                        }
                        dialog.dismiss();
                        // The result is set before finish, so the caller receives REMOVED_GDO
                        // (99).
                        setResult(REMOVED_GDO);
                        // A failed unsubscribe is only printed; the activity still finishes.
                        try {
                            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.unsubscribeNotifications(garageDoor.getVarName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        finish();
                    }

                    @Override
                    public void failed(String response) {
                        if(DEBUG) {
                            Log.d(TAG, "Failed to remove GDO. " + response);
                        }
                    }
                }, true);
            }
        });

        dialog.show(getSupportFragmentManager(),"alert");
    }

    /**
     * Sets the textviews and UI elements of the settings to appropriate values based on
     * configuration of GDO device
     */
    private void setValues() {
        //Light Timer
        String timerValue = String.valueOf(garageDoor.getLightTimer()) + " " + getString(R.string.activity_settings_gdo_minutes_abbr);
        ((TextView)findViewById(R.id.settings_gdo_motionSensorValue)).setText(timerValue);

        //Set Friendly Name
        ((TextView) findViewById(R.id.settings_renameGdoValue)).setText(garageDoor.getFriendlyName());

        //Set Vacation Away Value
        ((Switch)findViewById(R.id.settings_gdo_vacationAwaySwitch)).setChecked(garageDoor.isVacationMode());

        //User Preferences for units
        boolean userPreferencesUsesInches = UserCredentialUtil.getUserPreferencesUsesInches(this, TalmeDor.sharedInstance().getUser().getVarName());
        // This must come before changeUnitsStrings, which rebuilds the custom height label from
        // the switch's selected state.
        unitsToggleSwitch.setSelected(!userPreferencesUsesInches);

        setNotifications();
        changeUnitsStrings(userPreferencesUsesInches);

        // A preset of 0 means height presets are off. 6, 18 and 36 match the fixed radio buttons,
        // and any other value is treated as a custom height.
        int garageDoorPreset = garageDoor.getPresetPosition();
        if(garageDoorPreset != 0) {
            heightSettingsSwitch.setChecked(true);

            //Enable all of the radio listeners
            fiveInchRadioButton.setEnabled(true);
            eighteenInchRadioButton.setEnabled(true);
            thirtySixInchRadioButton.setEnabled(true);
            customInchRadioButton.setEnabled(true);

            if(garageDoorPreset == 6) {
                fiveInchRadioButton.setChecked(true);
            } else if(garageDoorPreset == 18) {
                eighteenInchRadioButton.setChecked(true);
            } else if(garageDoorPreset == 36) {
                thirtySixInchRadioButton.setChecked(true);
            } else {
                //Custom Setting show seekbar and set to appropriate value
                findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.VISIBLE);
                customHeightTextView.setVisibility(View.VISIBLE);

                // The seekbar is positioned before the custom radio is checked. Checking it fires
                // the radio group listener, which reads the height back from the seekbar and
                // passes it to changeGaragePreset.
                changeSeekbarProgress(garageDoorPreset);
                customInchRadioButton.setChecked(true);
                calculateCustomHeightValue();
            }
        } else {
            //Disable the height radio setting
            //Custom Setting
            findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.GONE);
            customHeightTextView.setVisibility(View.GONE);

            heightSettingsSwitch.setChecked(false);
            fiveInchRadioButton.setEnabled(false);
            eighteenInchRadioButton.setEnabled(false);
            thirtySixInchRadioButton.setEnabled(false);
            customInchRadioButton.setEnabled(false);
        }
    }

    /**
     * Launch the info activity for vacation setting descriptions
     */
    private void sendToInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("layout_tag", R.layout.info_module_vacation);
        startActivity(intent);
    }


    /**
     * Sets all of the listeners for the various UI elements on the Settings
     * activity.
     */
    private void setListeners() {

        findViewById(R.id.gdo_settings_awayInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToInfoActivity();
            }
        });

        //Rename Listener
        findViewById(R.id.settings_renameGdoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToRenameGDO();
            }
        });

        //Light Timer Listener
        findViewById(R.id.settings_gdo_motionSensorLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToLedLightPicker();
            }
        });

        //Door Open After Set Time
        findViewById(R.id.settings_gdo_openAfterLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToOpenAfterNotification();
            }
        });

        //Door Open Longer Than _ minutes
        findViewById(R.id.settings_gdo_longerThanLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToOpenLongerThanNotification();
            }
        });

        //In ft./m Switch Listener
        unitsToggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //State is changed prior to this listener
                changeUnitsStrings(!isChecked);
                // Checked means metric and the stored preference is "uses inches", hence the
                // negation. The preference is stored per user varName.
                UserCredentialUtil.setUserPreferencesUsesInches(GDOSettingsActivity.this, TalmeDor.sharedInstance().getUser().getVarName(), !isChecked);
            }
        });

        //Vacation Mode Switch
        ((Switch)findViewById(R.id.settings_gdo_vacationAwaySwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                changeVacationMode(isChecked);
            }
        });

        //Use Heights Listeners
        heightSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    fiveInchRadioButton.setEnabled(true);
                    eighteenInchRadioButton.setEnabled(true);
                    thirtySixInchRadioButton.setEnabled(true);
                    customInchRadioButton.setEnabled(true);

                    //First time its checked - default to 18"
                    if(garageDoor.getPresetPosition() == 0) {
                        eighteenInchRadioButton.setChecked(true);
                        // This is sent explicitly because setChecked fires no listener when 18 is
                        // already checked. If the listener did fire, this second call does nothing
                        // because of the equality check in changeGaragePreset.
                        changeGaragePreset(18);
                    } else if(fiveInchRadioButton.isChecked()) {
                        changeGaragePreset(6);
                    } else if (eighteenInchRadioButton.isChecked()) {
                        changeGaragePreset(18);
                    } else if (thirtySixInchRadioButton.isChecked()) {
                        changeGaragePreset(36);
                    } else if (customInchRadioButton.isChecked()) {
                        findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.VISIBLE);
                        customHeightTextView.setVisibility(View.VISIBLE);
                        changeGaragePreset(calculateCustomHeightValue());
                    }
                } else {
                    //Disable the height radio setting
                    //Custom Setting
                    findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.GONE);
                    customHeightTextView.setVisibility(View.GONE);

                    fiveInchRadioButton.setEnabled(false);
                    eighteenInchRadioButton.setEnabled(false);
                    thirtySixInchRadioButton.setEnabled(false);
                    customInchRadioButton.setEnabled(false);
                    // 0 is the value that setValues reads back as presets off.
                    changeGaragePreset(0);
                }
            }
        });

        //Radio Button Listeners
        unitsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i) {
                    case R.id.settings_gdo_radioSixInch:
                        changeGaragePreset(6);
                        findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.GONE);
                        customHeightTextView.setVisibility(View.GONE);
                        break;
                    case R.id.settings_gdo_radioEighteenInch:
                        changeGaragePreset(18);
                        findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.GONE);
                        customHeightTextView.setVisibility(View.GONE);
                        break;
                    case R.id.settings_gdo_radioThirtySixInch:
                        changeGaragePreset(36);
                        findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.GONE);
                        customHeightTextView.setVisibility(View.GONE);
                        break;
                    case R.id.settings_gdo_radioCustom:
                        changeGaragePreset(calculateCustomHeightValue());
                        findViewById(R.id.settings_gdo_customHeightSeekbarLayout).setVisibility(View.VISIBLE);
                        customHeightTextView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        //Seekbar Listeners
        customHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // While dragging, only the label follows the thumb. The preset is sent once, when
                // the drag ends, so a drag makes a single request. setProgress from
                // changeSeekbarProgress also lands here and only updates the label.
                calculateCustomHeightValue();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Nothing yet
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                changeGaragePreset(calculateCustomHeightValue());
            }
        });

        //Subscribe to trigger set
        setDoorSwitchListeners();
    }

    /**
     * Set all of the door/camera switches/button listeners.
     */
    private void setDoorSwitchListeners() {
        ((Switch)findViewById(R.id.settings_gdo_doorOpensNotificationSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //Turned On - Subscribe
                if (isChecked) {
                    // Toggling a switch sends the request at once. setNotifications detaches these
                    // listeners while it restores switch state.
                    subscribeToTrigger("GDO.DoorOpens", garageDoor.getVarName());
                } else {
                    unsubscribeTrigger("GDO.DoorOpens", garageDoor.getVarName());
                }
            }
        });

        //Door Closes Notification
        ((Switch)findViewById(R.id.settings_gdo_doorClosesNotificationSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //Turned On - Subscribe
                if (isChecked) {
                    subscribeToTrigger("GDO.DoorCloses", garageDoor.getVarName());
                } else {
                    unsubscribeTrigger("GDO.DoorCloses", garageDoor.getVarName());
                }
            }
        });

        //Send to Motion Detection for GDO
        findViewById(R.id.settings_gdo_motionDetectionLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToGdoMotionNotification();
            }
        });

        //See if there is a Camera Connected to this GDO
        if(getCameraTriggerKey().length() > 0 && garageDoor.getTriggerMap().containsKey(getCameraTriggerKey())) {
            //Show the layout
            findViewById(R.id.settings_camera_motionDetectionLayout).setVisibility(View.VISIBLE);

            //Set Listeners
            findViewById(R.id.settings_camera_motionDetectionLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToOpenCameraMotionNotification();
                }
            });
        } else {
            //Hide the Camera Motion Sensor Layout
            findViewById(R.id.settings_camera_motionDetectionLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Sets all of the values and listeners for the notifications section.
     */
    private void setNotifications() {
        // The two door switches are set from these values with their listeners detached, so
        // restoring state sends no subscribe or unsubscribe request. setDoorSwitchListeners then
        // reattaches them and also refreshes the camera row's visibility.
        boolean doorClosesValue = false;
        boolean doorOpensValue = false;

        //Hide the vacation mode setting for these door types
        if("GD126".equals(garageDoor.getType()) || "GD201".equals(garageDoor.getType())) {
            // The vacation row is only ever hidden here; nothing in this class shows it again.
            findViewById(R.id.settings_gdo_vacationModeAwayLayout).setVisibility(View.GONE);
        }

        // A missing trigger leaves the matching switch off.
        if(garageDoor.getTriggerMap().containsKey("GDO.DoorCloses")) {
            doorClosesValue = garageDoor.getTriggerMap().get("GDO.DoorCloses").isSubscribed();
        }

        if(garageDoor.getTriggerMap().containsKey("GDO.DoorOpens")) {
            doorOpensValue = garageDoor.getTriggerMap().get("GDO.DoorOpens").isSubscribed();
        }

        // The motion row is shown only when the door has a motion sensor trigger.
        if(!garageDoor.getTriggerMap().containsKey("GDO.MotionSensor")) {
            findViewById(R.id.settings_gdo_motionDetectionLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_gdo_motionDetectionLayout).setVisibility(View.VISIBLE);

            //Set Motion Detected Status String and Color
            if(garageDoor.getTriggerMap().get("GDO.MotionSensor").isSubscribed()) {
                ((TextView)findViewById(R.id.settings_gdo_motionDetectedStatus)).setTextColor(getResources().getColor(R.color.text_click_blue));
                ((TextView)findViewById(R.id.settings_gdo_motionDetectedStatus)).setText(getString(R.string.activity_notifications_status_on));
            } else {
                ((TextView)findViewById(R.id.settings_gdo_motionDetectedStatus)).setTextColor(Color.GRAY);
                ((TextView)findViewById(R.id.settings_gdo_motionDetectedStatus)).setText(getString(R.string.activity_notifications_status_off));
            }
        }

        //Check for a Camera Connected
        String cameraTrigger = getCameraTriggerKey();
        // An empty key means no camera module. The length check keeps an empty key from being
        // looked up in the map.
        if(cameraTrigger.length() > 0 && garageDoor.getTriggerMap().containsKey(cameraTrigger)) {
            //Camera Trigger
            //Set Camera Motion Detected Status String and Color
            if(garageDoor.getTriggerMap().get(cameraTrigger).isSubscribed()) {
                ((TextView)findViewById(R.id.settings_cameraMotionDetectedStatus)).setTextColor(getResources().getColor(R.color.text_click_blue));
                ((TextView)findViewById(R.id.settings_cameraMotionDetectedStatus)).setText(getString(R.string.activity_notifications_status_on));
            } else {
                ((TextView)findViewById(R.id.settings_cameraMotionDetectedStatus)).setTextColor(Color.GRAY);
                ((TextView)findViewById(R.id.settings_cameraMotionDetectedStatus)).setText(getString(R.string.activity_notifications_status_off));
            }
        }

        //Unset the listeners
        ((Switch)findViewById(R.id.settings_gdo_doorOpensNotificationSwitch)).setOnCheckedChangeListener(null);
        ((Switch)findViewById(R.id.settings_gdo_doorClosesNotificationSwitch)).setOnCheckedChangeListener(null);

        //Set all of the Notification Subscription values unsubscribing could have happened
        ((Switch)findViewById(R.id.settings_gdo_doorOpensNotificationSwitch)).setChecked(doorOpensValue);
        ((Switch)findViewById(R.id.settings_gdo_doorClosesNotificationSwitch)).setChecked(doorClosesValue);

        //Reset all of the listeners
        setDoorSwitchListeners();

        setDoorOpenLonerThan();
        setDoorOpenAfter();
    }

    /**
     * Sets Text and Color of DoorOpenLongerThan trigger.
     */
    private void setDoorOpenLonerThan() {
        int triggerValue = 0;
        boolean isEnabled = false;
        String valueString;

        if (garageDoor.getTriggerMap().containsKey("GDO.DoorOpenLongerThan")) {
            isEnabled = garageDoor.getTriggerMap().get("GDO.DoorOpenLongerThan").isSubscribed();
            // The trigger value is taken as milliseconds, so 300000 becomes 5 minutes after the
            // division below.
            triggerValue = garageDoor.getTriggerMap().get("GDO.DoorOpenLongerThan").getValue();
        }

        //Convert to minutes
        triggerValue /= 60000;

        //Can only be between 1-99
        if (triggerValue > 99) {
            // Integer division floors, so anything under 60000 ms becomes 0 and is shown grey even
            // if subscribed. More than 99 minutes is shown as 99.
            triggerValue = 99;
        } else if (triggerValue <= 0) {
            isEnabled = false;
            triggerValue = 0;
        }

        valueString = String.valueOf(triggerValue) + " " + getString(R.string.activity_settings_gdo_minutes_abbr);
        ((TextView) findViewById(R.id.settings_gdo_openLongerValue)).setText(valueString);

        if (!isEnabled) {
            ((TextView) findViewById(R.id.settings_gdo_openLongerValue)).setTextColor(Color.GRAY);
        } else {
            ((TextView) findViewById(R.id.settings_gdo_openLongerValue)).setTextColor(getResources().getColor(R.color.text_click_blue));
        }
    }

    /**
     * Sets Text and Color of DoorOpenAfter trigger.
     */
    private void setDoorOpenAfter() {
        int triggerValue = 0;
        boolean isEnabled = false;
        String valueString;

        // With no DoorOpenAfter trigger the value stays 0 and the text is grey.
        if(garageDoor.getTriggerMap().containsKey("GDO.DoorOpenAfter")) {
            isEnabled = garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").isSubscribed();
            triggerValue = garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").getValue();

            if(DEBUG)
                Log.d(TAG, "DoorOpenAfter Trigger: " + garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").getRaw());
        }

        valueString = TimeZoneUtil.getTimeString(triggerValue);
        ((TextView) findViewById(R.id.settings_gdo_openAfterValue)).setText(valueString);

        if (!isEnabled) {
            ((TextView) findViewById(R.id.settings_gdo_openAfterValue)).setTextColor(Color.GRAY);
        } else {
            ((TextView) findViewById(R.id.settings_gdo_openAfterValue)).setTextColor(getResources().getColor(R.color.text_click_blue));
        }
    }

    /**
     * Calculates the value of the custom height setting and sets the appropriate
     * responding value text in the textview representation.
     *
     * @return The integer value of the progress in inches
     */
    private int calculateCustomHeightValue() {
        // The seekbar maps progress to inches in two bands. Progress 0 to 6 gives 6 to 12 inches
        // in one-inch steps (0 → 6 in, 6 → 12 in). From progress 7 up, each step is a whole foot,
        // (progress + 1 - 6) * 12, so 7 → 24 in and 8 → 36 in. changeSeekbarProgress is the
        // inverse and must change along with this.
        int inches = customHeightSeekBar.getProgress() + 1;
        String rawValueString;
        if (inches > 7) {
            //Adjust Feet Setting
            inches -= 6;
            inches *= 12;
            rawValueString = " feet";
        } else {
            //Adjust Inches Setting
            inches += 5;
            rawValueString = " in";
        }

        // Selected means metric, since setValues selects the switch when the user does not use
        // inches. In the imperial branch, heights over 12 inches are shown as whole feet, so 24
        // becomes "2 feet" while 12 stays "12 in".
        if (!unitsToggleSwitch.isSelected()) {
            if (inches > 12) {
                rawValueString = (inches / 12) + rawValueString;
            } else {
                rawValueString = inches + rawValueString;
            }
            customHeightTextView.setText(rawValueString);
        } else {
            //CM
            double cmValue = inches;
            // The value is rounded to whole centimetres before formatting: 6 in → 15.24 → 15 cm →
            // "0.15m", and 24 in → 60.96 → 61 → "0.61m".
            cmValue *= 2.54;
            cmValue = Math.round(cmValue);

            //CM to Meters
            //Limit Upper Range to 180cm
            if(cmValue >= 10) {

                // The 180 cm cap changes only the label. The method still returns the uncapped
                // inches, so 72 in (183 cm) is shown as "1.80m" but returned as 72.
                if(cmValue > 180) cmValue = 180;

                cmValue /= 100;

                //Format the string to two decimal places if >= 10
                rawValueString = String.format("%.2fm",cmValue);

                //Set the string
                customHeightTextView.setText(rawValueString);
            } else {
                //Set the string
                rawValueString = (int)cmValue + "cm";
                customHeightTextView.setText(rawValueString);
            }
        }

        // The returned value is the preset in inches, whatever unit the label uses, and callers
        // send it as is.
        return inches;
    }

    /**
     * Sends the message to change the garage doors vacation setting and stores the new state.
     *
     * @param vacationMode Specifies the boolean state the vacation mode is being set to
     */
    private void changeVacationMode(boolean vacationMode) {
        if(garageDoor.isVacationMode() == vacationMode) {
            return;
        }

        try {
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.toggleVacationMode(garageDoor.getVarName(),
                    vacationMode, garageDoor.getDoorPort(), garageDoor.getDoorModuleId()));
        } catch (IOException e) {
            e.printStackTrace();
            ((Switch)findViewById(R.id.settings_gdo_vacationAwaySwitch)).setChecked(!vacationMode);
            return;
        }

        // The local state changes only when the message was sent.
        garageDoor.setVacationMode(vacationMode);
    }

    /**
     * Changes the strings displaying the units for garage door height (ft/in or m/cm)
     *
     * @param inches if true uses ft/inch settings if false uses m/cm
     */
    private void changeUnitsStrings(boolean inches) {
        if (inches) {
            //In and ft.
            fiveInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_six_inch));
            eighteenInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_eighteen_inch));
            thirtySixInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_thirty_six_inch));
            customInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_custom_feet));
        } else {
            //Cm. and m
            fiveInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_fifteen_cm));
            eighteenInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_forty_five_cm));
            thirtySixInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_ninety_cm));
            customInchRadioButton.setText(getString(R.string.activity_settings_gdo_preset_custom_cm));
        }

        //Adjust Height Value for Custom
        calculateCustomHeightValue();
    }

    /**
     * Sets the appropriate value for the custom height setting. This is needed when setting the
     * seekbar to match a custom height setting found in the GDO.
     *
     * @param inches integer value of the custom height in inches (max)
     */
    private void changeSeekbarProgress(int inches) {
        if(DEBUG)
            Log.d(TAG, "Set seekbar inches: " + inches);

        // This is the inverse of calculateCustomHeightValue: 24 → 24/12 + 5 = 7, 12 → 6, 6 → 0.
        // Heights of 12 or more are divided down to whole feet, so 30 → 7, which the seekbar reads
        // back as 24.
        int remainder = inches % 12;
        int position;

        //Set to progress in seekbar
        if(inches >= 12) {
            position = (inches / 12) + 5;
        } else {
            position = inches - 6;
        }

        Log.d(TAG, "Set seekbar Position: " + position);
        // Heights under 6 give a negative position, and large heights can pass the seekbar's
        // maximum. Both are clamped to the seekbar's range.
        if ( position < 0) {
            position = 0;
        }else if (position > customHeightSeekBar.getMax()) {
            position = customHeightSeekBar.getMax();
        }

        customHeightSeekBar.setProgress(position);
    }

    /**
     * Launch the Rename GDO activity for result.
     */
    private void sendToRenameGDO() {
        Intent intent = new Intent(this, RenameActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Launch the Light Timer activity for result.
     */
    private void sendToLedLightPicker() {
        Intent intent = new Intent(this, LightNotificationActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Launch the Open Longer Notification activity for result.
     */
    private void sendToOpenLongerThanNotification() {
        Intent intent = new Intent(this, OpenLongerNotificationActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Launch the Open After Notification activity for result.
     */
    private void sendToOpenAfterNotification() {
        Intent intent = new Intent(this, OpenAfterNotificationActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Launch the GDO Motion Detection activity for result.
     */
    private void sendToGdoMotionNotification() {
        Intent intent = new Intent(this, GDOMotionDetectionActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Launch the Camera Motion Detection activity for result.
     */
    private void sendToOpenCameraMotionNotification() {
        Log.d(TAG, "sendToOpenCameraMotionNotification");
        Intent intent = new Intent(this, CameraMotionDetectionActivity.class);
        intent.putExtra("garage_door_tag", garageDoor);

        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Changes the garage door preset position, of if '0' any custom preset is removed.
     *
     * @param presetPosition inches of garage door height
     */
    private void changeGaragePreset(int presetPosition) {
        if(DEBUG)
            Log.d(TAG,"Should send preset of: " + presetPosition);

        // Calling setChecked on the switch and radio buttons in setValues fires their listeners,
        // which call back here with the door's current preset. This early return keeps those calls
        // from sending the same value again.
        if(garageDoor.getPresetPosition() == presetPosition) {
            return;
        }

        // The local preset changes before the request is answered. On failure it is set back to
        // previousSetting, so the early return above compares against the last value that was not
        // rejected.
        final int previousSetting = garageDoor.getPresetPosition();
        garageDoor.setPresetPosition(presetPosition);

        TalmeDor.sharedInstance().setPresetPosition(garageDoor.getVarName(),
                presetPosition,
                garageDoor.getDoorPort(),
                new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        Log.d(TAG, "Success: " + response);
                    }

                    @Override
                    public void failed(String response) {
                        Log.d(TAG, "Failed: " + response);

                        // Any exception from showing the dialog is swallowed, so the rollback
                        // below still runs.
                        try {
                            showAlertDialog(getString(R.string.activity_launch_error_title),
                                    getString(R.string.activity_gdo_settings_error_message));
                        } catch (Exception e) {
                            if (DEBUG) {
                                Log.d(TAG, "Exception launching dialog: " + response);
                            }
                        }

                        garageDoor.setPresetPosition(previousSetting);
                    }
                });
    }

    /**
     * Gets all the users the GDO is being shared with
     */
    private void getInvites() {
        TalmeDor.sharedInstance().getInvites(garageDoor.getVarName(), new ResponseObject<String>() {
            @Override
            public void success(String response) {
                Log.d(TAG, "Success: " + response);

                // The invite button only works after a successful fetch, and a failed fetch
                // removes its listener.
                findViewById(R.id.settings_gdo_sendInviteButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inviteUser();
                    }
                });

                parseInviteList(response);
            }

            @Override
            public void failed(String response) {
                Log.d(TAG, "Failed: " + response);

                findViewById(R.id.settings_gdo_sendInviteButton).setOnClickListener(null);
            }
        });
    }

    /**
     * Gets all of the triggers and sets the menu options
     */
    private void getTriggers() {
        TalmeDor.sharedInstance().getTriggers(new ResponseObject<List<TiWiTrigger>>() {
            @Override
            public void success(List<TiWiTrigger> tiWiTriggers) {
                //Add all of the triggers subscribed to
                garageDoor.clearTriggerList();
                // Only triggers whose varName equals this door's are kept. The list is cleared
                // first, so the fetch on every resume does not pile up duplicates.
                for (TiWiTrigger t : tiWiTriggers) {
                    if (t.getVarName().equals(garageDoor.getVarName())) {
                        garageDoor.addTrigger(t);
                    }
                }

                // setValues touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setValues();
                    }
                });
            }

            @Override
            public void failed(String response) {
                if(DEBUG) {
                    Log.d(TAG, "Get Triggers Failed: " + response);
                }

                // A failure here shows the error dialog, and dismissing that dialog finishes this
                // activity.
                try {
                    showAlertDialog(getString(R.string.activity_launch_error_title),
                            getString(R.string.activity_gdo_settings_error_message));
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.d(TAG, "Exception launching dialog: " + response);
                    }
                }
            }
        }, true);

    }

    /**
     * Sends the message to subscribe to a particular trigger type.
     *
     * @param trigger The Trigger
     * @param name The Trigger Device Name to subscribe to the trigger
     */
    private void subscribeToTrigger(String trigger, String name) {
        // Trigger names take the form type + "." + door varName, e.g. "GDO.DoorOpens." followed by
        // the varName. Unsubscribing uses the same call with false.
        String triggerName = trigger + "." + name;

        if(DEBUG) {
            Log.d(TAG,"Sending subscribe: " + triggerName);
        }

        TalmeDor.sharedInstance().subscribeToTrigger(triggerName, true, new ResponseObject<String>() {
            @Override
            public void success(String s) {
                if(DEBUG)
                    Log.d(TAG,"Successfully subscribed to trigger: " + s);
            }

            @Override
            public void failed(String s) {
                try {
                    showAlertDialog(getString(R.string.activity_launch_error_title),
                            getString(R.string.activity_settings_error_message));
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.d(TAG, "Exception launching dialog: " + s);
                    }
                }
            }
        }, true);
    }

    /**
     * Sends the message to unsubscribe to a particular trigger type.
     *
     * @param trigger The Trigger
     * @param name The Trigger Device Name to subscribe to the trigger
     */
    private void unsubscribeTrigger(String trigger, String name) {
        String triggerNme = trigger + "." + name;

        if(DEBUG) {
            Log.d(TAG, "Sending unsubscribe: " + triggerNme);
        }

        TalmeDor.sharedInstance().subscribeToTrigger(triggerNme, false, new ResponseObject<String>() {
            @Override
            public void success(String s) {
                if(DEBUG)
                    Log.d(TAG,"Successfully unsubscribed trigger: " + s);
            }

            @Override
            public void failed(String s) {
                try {
                    showAlertDialog(getString(R.string.activity_launch_error_title),
                            getString(R.string.activity_settings_error_message));
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.d(TAG, "Exception launching dialog: " + s);
                    }
                }
            }
        }, true);
    }

    /**
     * Error dialogs for errors with Trigger or GDO configurations.
     *
     * @param title title of error displayed
     * @param message Message of the error
     */
    private void showAlertDialog(String title, String message) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //remove old dialog in use
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        // All dialogs here share the "alert" tag. The previous one is removed first so only one is
        // attached, and the removal commits in its own transaction, separate from show below.
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        //Show the ? Dialog
        GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
        // Every error dialog closes the settings screen when dismissed, including those for failed
        // preset and subscribe requests.
        dialog.setOnDismissListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show(getSupportFragmentManager(), "alert");
    }

    /**
     * Searches a GarageDoor Modules for a Camera connected to the GarageDoor and
     * returns the triggerKey for a Camera 'Motion Detect' module request.
     *
     * @return Returns an empty string if no camera is attached to the GDO.
     */
    private String getCameraTriggerKey() {

        for (Module module : garageDoor.getModuleList()) {
            // Only the first module whose key starts with "camera_" is used. The key has the form
            // "Camera_" + portId + ".MotionDetect".
            if (module.getModuleKey().startsWith("camera_")) {
                return CAMERA_PREFIX + module.getPortId() + ".MotionDetect";
            }
        }

        //Empty String Default
        return "";
    }

    /**
     * Parse through the list of invited Users and their Statuses.
     * Only statuses 1 and 2 are shown.
     *
     * @param json JSON Response of all invited Users
     */
    private void parseInviteList(String json) {
        //Map Contains - Key : Username - Value: Status
        final HashMap<String, Integer> inviteMap = new HashMap<String, Integer>();

        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject inviteObject = jsonObject.getJSONObject("inviteList");

            int inviteStatus;
            for (Iterator iter = inviteObject.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                inviteStatus = inviteObject.getInt(key);

                // Only statuses 1 and 2 are kept; all other statuses are dropped.
                if (inviteStatus == 1 || inviteStatus == 2) {
                    inviteMap.put(key, inviteStatus);
                }

            }
        } catch (JSONException e) {
            // On malformed JSON the map keeps whatever was read before the error, and the list is
            // still rebuilt from it. With no "inviteList" the list ends up empty.
            e.printStackTrace();
        }

        // This is posted to the UI thread because it rebuilds views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateInviteList(inviteMap);
            }
        });
    }

    /**
     * Populates the Invitation List in the Settings Activity
     *
     * @param inviteMap Map of the Invited Users
     */
    private void populateInviteList(HashMap<String, Integer> inviteMap) {
        //get the container and remove all previous views
        LinearLayout invitedUserContainer = (LinearLayout)findViewById(R.id.settings_gdo_invitedUsersContainer);
        invitedUserContainer.removeAllViews();

        // Inflate all of the cells to add to this container
        Set<String> keySet = inviteMap.keySet();
        for (String k : keySet) {

            LayoutInflater inflater = getLayoutInflater();
            // Inflating with attachToRoot true adds each cell to the container. The second loop
            // then fills child i in the same key order. This needs the container emptied first and
            // the map unchanged between the two loops.
            inflater.inflate(R.layout.cell_invited_user, invitedUserContainer, true);
        }

        // Populate the data
        int i = 0;

        for (final String userVarName : keySet) {
            Log.d(TAG, "Key: " + userVarName + ", Status: " + String.valueOf(inviteMap.get(userVarName)));
            String statusString = getString(GDOConstants.getInviteStatusResource(inviteMap.get(userVarName)));
            View v = invitedUserContainer.getChildAt(i);
            ((TextView)v.findViewById(R.id.cell_invitedUserName)).setText(userVarName);
            ((TextView)v.findViewById(R.id.cell_invitedUserStatus)).setText(statusString);

            //Allow removal of user on click
            v.findViewById(R.id.cell_invitedUserStatus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the status text, not the whole row, asks to remove that user.
                    removeInvitedUser(userVarName);
                }
            });

            i++;
        }
    }

    /**
     * Handle the removal of an Invited User. Shows the removal confirmation Alert Dialog.
     * On completion the invite list is updated.
     *
     * @param userVarName VarName of the invited user
     */
    private void removeInvitedUser(final String userVarName) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //remove old dialog in use
        androidx.fragment.app.Fragment prev = getSupportFragmentManager().findFragmentByTag("alert");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        String message = getString(R.string.activity_settings_gdo_remove_invite_message) + "\n\n" + userVarName;

        //Show the ? Dialog
        final GDOConfirmationDialogFragment dialog = GDOConfirmationDialogFragment.newInstance(getString(R.string.activity_settings_gdo_remove_invite), message);
        dialog.setOnConfirmationListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked YES to remove user: " + userVarName);
                TalmeDor.sharedInstance().removeUser(garageDoor.getVarName(), userVarName, new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        Log.d(TAG, "Success: " + response);
                        // On success the list is fetched again rather than edited locally.
                        getInvites();
                    }

                    @Override
                    public void failed(String response) {
                        Log.d(TAG, "Failed: " + response);
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.show(getSupportFragmentManager(), "alert");
    }
}
