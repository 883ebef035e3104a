package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.TimeZoneUtil;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

public class OpenAfterNotificationActivity extends FragmentActivity {
    /**
     * This is one millisecond short of 24 h (86,400,000 ms), the last millisecond of a day. Times of
     * day are folded back into 0..86399999 by adding or subtracting a whole day, this plus one.
     */
    private static final int totalMilliseconds = 86399999;
    private final String TAG = "OpenAfter";
    public static final String GDO_TAG = "garage_door_tag";
    GarageDoor garageDoor;
    TimePicker timePicker;
    Switch isTriggeredSwitch;
    boolean originalSwitchSetting;
    int originalTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_open_after_notification);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_notifications_edit);
        //Get GarageDoor Object
        this.garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);
        timePicker = (TimePicker) findViewById(R.id.after_timePicker);
        isTriggeredSwitch = (Switch) findViewById(R.id.after_enableSwitch);

        //Sends phone timezone offset to the GDO
        double tz_offset = TimeZoneUtil.getOffsetForTimeZone();
        try {
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setTimeZone(garageDoor.getVarName(), tz_offset));
        } catch (IOException e) {
            e.printStackTrace();
        }

        //Sets values
        final boolean isSubscribed;
        final int timeInMillis;

        //Set Values for Switch and TimePicker
        if (this.garageDoor.getTriggerMap().containsKey("GDO.DoorOpenAfter")) {
            //Gets Current State(true or false) and TimeInMillis from GarageDoor
            isSubscribed = this.garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").isSubscribed();
            timeInMillis = this.garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").getValue();
            //Save Original Values In case they dont change
            originalSwitchSetting = isSubscribed;
            originalTime = timeInMillis;
            //Sets onSwitch and TimePicker
            isTriggeredSwitch.setChecked(isSubscribed);
            setValues(timeInMillis);
        } else {
            finish();
        }
    }//End Create

    //Back Action Listener
    @Override
    public void onBackPressed() {

        //Checks for change in TimePicker Value
        if (Constants.DEBUG)
            Log.d(TAG, "Have Values Changed: " + valuesHaveChanged());

        //Update GDO
        if (valuesHaveChanged()) {
            // The time is captured at back press, before any callback runs.
            final int value = getTimePickerTimeInMilliseconds();
            //Update Switch State
            if ((isTriggeredSwitch.isChecked() != originalSwitchSetting)) {
                //Server Call
                TalmeDor.sharedInstance().subscribeToTrigger(garageDoor.getTriggerMap().get("GDO.DoorOpenAfter").getFullVarName(), isTriggeredSwitch.isChecked(), new ResponseObject<String>() {
                    @Override
                    public void success(String object) {
                        //Same Server Call
                        TalmeDor.sharedInstance().putDoorAfterState(garageDoor.getVarName(), value, new ResponseObject<String>() {
                            @Override
                            public void success(String object) {
                                if (Constants.DEBUG)
                                    Log.d(TAG, "Updated Trigger Value: " + object);

                                //Closes Activity
                                finish();
                            }

                            @Override
                            public void failed(String errorMessage) {
                                showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                            }
                        });
                    }

                    @Override
                    public void failed(String errorMessage) {
                        showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                    }
                }, true);
            } else {
                //Same Server Call (WHEN ONLY THE TIME HAS BEEN CHANGED)
                TalmeDor.sharedInstance().putDoorAfterState(garageDoor.getVarName(), value, new ResponseObject<String>() {
                    @Override
                    public void success(String object) {
                        if (Constants.DEBUG)
                            Log.d(TAG, "Updated Trigger Value: " + object);

                        //Closes Activity
                        finish();
                    }

                    @Override
                    public void failed(String errorMessage) {
                        showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                    }
                });
            }//End if-else
        } else
            super.onBackPressed();
    }

    //BackButton Listener
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    //Class Methods
    private boolean valuesHaveChanged() {
        // The picker has minute precision. A stored value that is not on a whole minute therefore
        // always counts as changed.
        return (isTriggeredSwitch.isChecked() != originalSwitchSetting) || (originalTime != getTimePickerTimeInMilliseconds());
    }

    /**
     * NOTES | Converts value to reflect the phone's TimeZone
     *
     * @param value (Time in Milliseconds)
     */
    private void setValues(int value) {
        //Gets Phones Timezone OffSet
        final TimeZone timeZone = TimeZone.getDefault();
        final Date now = new Date();
        // The offset is taken for the present moment, so daylight saving follows today's date.
        int offset = timeZone.getOffset(now.getTime());
        //Value has Timezone Offseted
        value = value + offset;
        if (Constants.DEBUG)
            Log.d(TAG, "Value After Offset: " + value);

        //Wraps value back into one day
        if (value < 0)
            value = value + totalMilliseconds + 1;
        else if (value > totalMilliseconds)
            value = value - totalMilliseconds - 1;

        //Finds Current Time From Milliseconds Shifted
        int milliseconds = value;
        int totalMinutes = milliseconds / (60 * 1000);
        int totalHours = totalMinutes / 60;
        // The minute is the remainder after whole hours. For example, 45000000 gives 12 hours and
        // 30 minutes.
        int minutes = Math.abs(milliseconds) % (60 * 60 * 1000) / (60 * 1000);
        int hours = totalHours;
        //Sets NEGATIVE HOUR VALUES

        if (totalHours < 0) {
            hours = hours + 24;
        }
        //Sets time in Time Picker
        timePicker.setCurrentHour(hours);
        timePicker.setCurrentMinute(minutes);
    }//End set values

    /**
     * This is the reverse of setValues. Local 12:00 with +2 h gives 43200000 - 7200000 = 36000000.
     */
    private int getTimePickerTimeInMilliseconds() {
        //Calculates milliseconds
        final Date now = new Date();
        final TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(now.getTime());
        int value = (timePicker.getCurrentHour() * 60 * 60 * 1000) + (timePicker.getCurrentMinute() * 60 * 1000);
        value = value - offset;
        //If value is below 0 use left over milliseconds in Constant totalMilliseconds
        if (value < 0)
            value = value + totalMilliseconds + 1;
            //If value is above totalMilliseconds use left over milliseconds in day
        else if (value > totalMilliseconds)
            value = value - totalMilliseconds - 1;
        return value;
    }//ende getTimePickerTimeInMilliseconds


    /**
     * Any dialog already tagged "alert" is replaced first. Dismissing this one finishes the
     * activity, so a failed save leaves the screen without a retry. Exceptions are swallowed and
     * printed only in debug builds.
     */
    private void showAlertDialog(final String title, final String message) {
        try {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment frag = getSupportFragmentManager().findFragmentByTag("alert");

            if (frag != null) {
                transaction.remove(frag);
                transaction.commit();
            }

            final GDODialogFragment dialog = GDODialogFragment.newInstance(title, message);
            dialog.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            dialog.show(getSupportFragmentManager(), "alert");
        } catch (Exception e) {
            if (Constants.DEBUG)
                e.printStackTrace();
        }
    }//End showAlertDialog
}
