/*
 * Editing screen for a garage door's motion-sensor notification trigger, whose door object is
 * passed in the intent. onCreate sends the phone's time-zone offset to the door and loads the
 * trigger's subscription, start time, duration and door state into the switches and pickers. It
 * also keeps copies of those values for comparison. The start time is stored as milliseconds after
 * midnight UTC and is shown in local time; the duration maps to a 35-step picker. On back, any
 * change is saved, subscribing first if the switch moved, and the screen closes once the save
 * succeeds or an error dialog is dismissed.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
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
import com.talmedor.models.TiWiTrigger;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is the screen to display and edit details for the existing motion detection notification triggers
 */

public class GDOMotionDetectionActivity extends FragmentActivity {

    private final String TAG = "GdoMotionNotif";
    /**
     * Extras key under which the GarageDoor is read in onCreate.
     */
    public static final String GDO_TAG = "garage_door_tag";

    GarageDoor garageDoor;
    TimePicker timePicker;
    String[] numberPickerDisplayNames;
    Switch isTriggeredSwitch;
    Switch notifyOpenSwitch;
    Switch notifyClosedSwitch;

    /**
     * Snapshot of the loaded values; valuesHaveChanged compares the current controls against it,
     * so a save is only sent when something differs.
     */
    String originalDoorState;
    boolean originalSwitchSetting;
    int originalTime;
    int originalDuration;

    /**
     * Door-state strings matched against the trigger's door state in setDoorState and returned by
     * getDoorState; an empty string means neither notify switch is on.
     */
    final String OPEN = "doorOpen";
    final String CLOSED = "doorClosed";
    final String ANY = "any";

    NumberPicker numberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.activity_gdo_motion_detection);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView)findViewById(R.id.titlebar_header_text)).setText(R.string.activity_notifications_edit);
        garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);

        timePicker = (TimePicker)findViewById(R.id.motion_timePicker);
        isTriggeredSwitch = (Switch)findViewById(R.id.motion_enableSwitch);
        notifyOpenSwitch = (Switch)findViewById(R.id.motion_notifyOpenedSwitch);
        notifyClosedSwitch = (Switch)findViewById(R.id.motion_notifyClosedSwitch);
        numberPicker = (NumberPicker) findViewById(R.id.motion_numberPicker);

        // 35 labels: positions 1 to 11 are 5 to 55 minutes in 5-minute steps, and positions 12 to
        // 35 are 1 to 24 hours; getOffset and getDurationFromOffset depend on this layout.
        numberPickerDisplayNames = new String[]{"5 min", "10 min", "15 min", "20 min", "25 min", "30 min","35 min","40 min","45 min","50 min","55 min",
                "1 Hour","2 Hour","3 Hour","4 Hour","5 Hour","6 Hour","7 Hour","8 Hour","9 Hour","10 Hour","11 Hour",
                "12 Hour","13 Hour","14 Hour","15 Hour","16 Hour","17 Hour","18 Hour","19 Hour","20 Hour","21 Hour","22 Hour","23 Hour","24 Hour"};


        double timeZoneOffset = TimeZoneUtil.getOffsetForTimeZone();

        try{
            // An IOException here is only printed, and loading the screen continues.
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setTimeZone(garageDoor.getVarName(), timeZoneOffset));
        }catch (IOException ioe){
            ioe.printStackTrace();
        }

        //set the time picker
        //if the trigger isn't already here, go back
        if(garageDoor.getTriggerMap().containsKey("GDO.MotionSensor")){
            boolean motionSubscription = garageDoor.getTriggerMap().get("GDO.MotionSensor").isSubscribed();
            int movementAfterTime = garageDoor.getTriggerMap().get("GDO.MotionSensor").getStart();
            int duration = garageDoor.getTriggerMap().get("GDO.MotionSensor").getDuration();
            //should be either any, doorOpen, doorClosed or something else for none
            String doorState = garageDoor.getTriggerMap().get("GDO.MotionSensor").getDoorState();
            //set the original setting values
            setDoorState(doorState);
            Log.d(TAG, "movementAfterTime: " + movementAfterTime + ", Duration: " + duration);
            originalSwitchSetting = motionSubscription;
            originalTime = movementAfterTime;
            originalDuration = duration;
            // Converts the stored UTC start to local hour and minute on the time picker.
            setStartValues(movementAfterTime);
            // Read back from the switches rather than copied from the trigger, so an unrecognised
            // door state is recorded as the empty string, the same value getDoorState returns for
            // it.
            originalDoorState = getDoorState();

            isTriggeredSwitch.setChecked(motionSubscription);
            //could be 5 min to 24 hours
            setDurationValues(duration);
        }else{
            finish();
        }
    }

    @Override
    public void onBackPressed(){
        if(Constants.DEBUG)
            Log.d(TAG,"Have Values Changed: " + valuesHaveChanged());
        final String doorState = getDoorState();
        // With neither notify switch on, the trigger is turned off. When the original subscription
        // was on, this alone counts as a change and unsubscribes.
        if(doorState.equals("")){
            isTriggeredSwitch.setChecked(false);
        }
        if(valuesHaveChanged()){

            //start time and duration are both sent in milliseconds

            final int startValue = getTimePickerTimeInMilliseconds();
            final int durationValue = getDurationFromOffset();
            // The subscription is changed first, and the values are only written once it succeeds;
            // either failure shows the error dialog, which closes the screen on dismiss.
            if(isTriggeredSwitch.isChecked() != originalSwitchSetting){
                //switch changed, must subscribe to the trigger as well as update values, do subscribe first
                TalmeDor.sharedInstance().subscribeToTrigger(garageDoor.getTriggerMap().get("GDO.MotionSensor").getFullVarName()
                        , isTriggeredSwitch.isChecked(), new ResponseObject<String>() {
                            @Override
                            public void success(String response) {
                                TalmeDor.sharedInstance().putMotionDetectValues(garageDoor.getVarName(), startValue, durationValue, doorState, new ResponseObject<String>() {
                                    @Override
                                    public void success(String response) {
                                        Log.d(TAG,"Updated Trigger Value: " + response);
                                        finish();
                                    }

                                    @Override
                                    public void failed(String error) {
                                        Log.d(TAG,"Trigger Update Error: " + error);
                                        showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                                    }
                                });
                            }

                            @Override
                            public void failed(String error) {
                                Log.d(TAG,"Trigger Update Error: " + error);
                                showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                            }
                        }, true);

            }else{
                TalmeDor.sharedInstance().putMotionDetectValues(garageDoor.getVarName(), startValue, durationValue, doorState, new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        if(Constants.DEBUG)
                            Log.d("OpenAfter", "Updated Motion Trigger Value: " + response);
                        finish();
                    }

                    @Override
                    public void failed(String error) {
                        Log.d(TAG,"Trigger Update Error: " + error);
                        showAlertDialog(getString(R.string.activity_launch_error_title), getString(R.string.activity_settings_error_message));
                    }
                });
            }

        }else{
            // Nothing changed, so the screen closes without any request.
            super.onBackPressed();
        }
    }

    public void backButtonPressed(View view){
        onBackPressed();
    }

    private boolean valuesHaveChanged(){
        // Times are compared in milliseconds after the picker round trip, so a stored start with
        // seconds or a duration between picker steps counts as changed even if the user touched
        // nothing.
        return ((isTriggeredSwitch.isChecked() != originalSwitchSetting) || (originalTime != getTimePickerTimeInMilliseconds())
                || (originalDuration != getDurationFromOffset()) || !getDoorState().equals(originalDoorState));
    }

    private void setDoorState(String originalDoorState){
        //sets the notification switches based on the retrieved door state
        Log.d(TAG,"Trigger doorState: " + originalDoorState);

        switch(originalDoorState){
            case OPEN:
                notifyOpenSwitch.setChecked(true);
                break;
            case CLOSED:
                notifyClosedSwitch.setChecked(true);
                break;
            case ANY:
                notifyClosedSwitch.setChecked(true);
                notifyOpenSwitch.setChecked(true);
                break;
            default:
                notifyOpenSwitch.setChecked(false);
                notifyClosedSwitch.setChecked(false);
                break;
        }
    }
    private String getDoorState(){
        if(notifyClosedSwitch.isChecked() && notifyOpenSwitch.isChecked()){
            return ANY;
        }else if(notifyClosedSwitch.isChecked() && !notifyOpenSwitch.isChecked()){
            return CLOSED;
        }else if(!notifyClosedSwitch.isChecked() && notifyOpenSwitch.isChecked()){
            return OPEN;
        }else{
            return "";
        }
    }

    /**
     * Adds the current local offset and wraps once into 0 to 86399999. Example: a start of 3600000
     * (01:00 UTC) with an offset of -18000000 gives -14400000, which wraps to 72000000, so the
     * picker shows 20:00.
     */
    private void setStartValues(int startMillis){
        startMillis += TimeZone.getDefault().getOffset(new Date().getTime()); //Retrieve the timezone offset in milliseconds
        if(Constants.DEBUG)
            Log.d(TAG, "Value After Offset: " + startMillis);

        if(startMillis < 0){
            startMillis += 86400000; //If the offset went negative, adjust here
        }
        if(startMillis > 86399999){
            startMillis -= 86400000;
        }

        int hour = startMillis / (1000*60*60);
        // Anything under a full minute is dropped.
        int minute = (Math.abs(startMillis) % (60*60*1000)) / (60*1000);

        if(hour < 0){
            hour += 24;
        }

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
    private void setDurationValues(int durationMillis){
        // The picker runs from 1 to 35 with no wrapping, and the stored duration is converted to
        // whole minutes before it is mapped to a position.
        int offset = getOffset(durationMillis/60000);
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMaxValue(numberPickerDisplayNames.length);
        numberPicker.setMinValue(1);
        numberPicker.setDisplayedValues(numberPickerDisplayNames);
        numberPicker.setValue(offset);
    }
    /**
     * Walks down from 1440 minutes at position 35, in 60-minute steps to 60 at position 12, then
     * in 5-minute steps to 5 at position 1, and returns the first position whose minutes do not
     * exceed the input. So 90 minutes gives position 12 (1 Hour), and anything under 5 minutes
     * reaches 0 and returns 0.
     */
    private int getOffset(int minutes){
        int currentMinute = 60 * 24;
        int curPos = 35;
        while(currentMinute >= 0){
            if(minutes >= currentMinute)
                return curPos;
            if(currentMinute > 60){
                currentMinute -= 60;
            }else{
                currentMinute -= 5;
            }
            curPos--;
        }
        return 0;
    }
    /**
     * Inverse of setStartValues: local picker time minus the offset, wrapped once into a day.
     * Example: 20:00 with an offset of -18000000 gives 90000000, which wraps to 3600000.
     */
    private int getTimePickerTimeInMilliseconds(){
        int time = 0;
        int offset = TimeZone.getDefault().getOffset(new Date().getTime());
        time += timePicker.getCurrentHour() * 60 * 60 * 1000;
        time += timePicker.getCurrentMinute() * 60 * 1000;

        time = time - offset;

        if(time < 0){
            time += 86400000;
        }
        if(time > 86399999){
            time -= 86400000;
        }

        return time;
    }
    private int getDurationFromOffset(){
        int value = numberPicker.getValue();
        // Inverse of getOffset: positions up to 11 are multiples of 5 minutes, and later positions
        // are (value - 11) hours. Example: position 13 gives 2 × 60 = 120 minutes, which becomes
        // 7200000 ms.
        if(value <= 11){ //less than 1 hour
            value = value * 5;
        }else{
            value = value - 11;
            value = value * 60;
        }
        value = value * 1000 * 60;
        return value;
    }

    /**
     * Only one dialog tagged "alert" is kept. Dismissing it finishes the activity, and any
     * exception while showing it is swallowed and only printed in debug builds.
     */
    private void showAlertDialog(String title, String message){
        //remove any existing alert dialog and create a new one
        try{
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment dialog = getSupportFragmentManager().findFragmentByTag("alert");
            if(dialog != null){
                transaction.remove(dialog);
                transaction.commit();
            }
            final GDODialogFragment errorDialog = GDODialogFragment.newInstance(title,message);
            errorDialog.setOnDismissListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    GDOMotionDetectionActivity.this.finish();
                }
            });
            errorDialog.show(getSupportFragmentManager(), "alert");
        }catch(Exception e){
            if(Constants.DEBUG)
                e.printStackTrace();
        }
    }
}
