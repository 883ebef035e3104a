/*
 * Lets the user turn the door-open-longer-than alert on or off and choose its delay in whole
 * minutes, then saves any change when the screen is left. onCreate reads the
 * "GDO.DoorOpenLongerThan" trigger from the garage door passed in the intent. It records that
 * trigger's subscription flag and its delay, cut down to whole minutes, as the original settings,
 * and fills the switch and a 1 to 99 minute picker. onBackPressed compares the controls against
 * those originals. With no change it just leaves; otherwise it sends the subscription first if the
 * switch moved, then the delay in milliseconds, and finishes only when the delay call succeeds.
 * Each failure path shows an error dialog, and dismissing it also closes the screen.
 */
package com.quasalor.techtronic.activities.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.fragments.GDODialogFragment;
import com.quasalor.techtronic.util.GarageDoor;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

public class OpenLongerNotificationActivity extends FragmentActivity {

    /**
     * Intent extra key under which the caller puts the serializable GarageDoor that onCreate
     * reads.
     */
    public static final String GDO_TAG = "garage_door_tag";

    GarageDoor garageDoor;
    Switch isTriggeredSwitch;
    NumberPicker numberPicker;
    /**
     * Labels "1 min" to "99 min". Picker value v shows the label at index v-1, so value 5 shows "5
     * min".
     */
    String[] numberPickerDisplayNames;
    /**
     * Milliseconds in one minute, because trigger values and the value sent back are in
     * milliseconds.
     */
    private final int ONE_MINUTE = 60000;

    /**
     * Delay at open in milliseconds, but rounded down to whole minutes. A stored 90000 becomes
     * 60000 here, so an untouched picker on 1 min still counts as unchanged.
     */
    int originalLatchDuration;
    boolean originalSwitchSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView; Android throws if a window
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_open_longer_notification);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_notifications_edit);

        numberPickerDisplayNames = new String[99];
        for (int i = 1; i <= 99; i++) {
            numberPickerDisplayNames[i - 1] = i+" min";
        }

        // The door must be present under GDO_TAG, because the next check reads its trigger map
        // without a null test.
        garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);

        numberPicker = (NumberPicker) findViewById(R.id.longer_numberPicker);
        isTriggeredSwitch = (Switch) findViewById(R.id.longer_enableSwitch);

        if(garageDoor.getTriggerMap().containsKey("GDO.DoorOpenLongerThan")) {
            boolean isSubscribed = garageDoor.getTriggerMap().get("GDO.DoorOpenLongerThan").isSubscribed();
            // Integer division drops the remainder: 150000 ms / 60000 gives 2 minutes.
            int currentValue = garageDoor.getTriggerMap().get("GDO.DoorOpenLongerThan").getValue() / ONE_MINUTE;

            originalSwitchSetting = isSubscribed;
            originalLatchDuration = currentValue * ONE_MINUTE;

            isTriggeredSwitch.setChecked(isSubscribed);
            // A delay under one minute gives 0 here. With wrapping off, the picker clamps that to
            // 1, while originalLatchDuration stays 0, so leaving the screen then counts as a
            // change.
            setValues(currentValue);
        }
        else {
            // Without this trigger there is nothing to edit, so the screen closes at once.
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        if(Constants.DEBUG) Log.d("OpenLonger", "Have Values Changed: "+valuesHaveChanged());

        if(valuesHaveChanged()){
            // Final so that the nested callbacks can use it; picker value 5 becomes 300000 ms.
            final int value = numberPicker.getValue() * 60 * 1000; // convert to milliseconds
            // The subscription is sent only when the switch moved. The delay call is nested in its
            // success, so the delay is written only after the subscription has been accepted.
            if(isTriggeredSwitch.isChecked() != originalSwitchSetting){
                TalmeDor.sharedInstance().subscribeToTrigger(garageDoor.getTriggerMap().get("GDO.DoorOpenLongerThan").getFullVarName(), isTriggeredSwitch.isChecked(), new ResponseObject<String>() {
                    @Override
                    public void success(String s) {
                        TalmeDor.sharedInstance().putDoorLongerState(garageDoor.getVarName(), value, new ResponseObject<String>() {
                            @Override
                            public void success(String s) {

                                if(Constants.DEBUG) Log.d("OpenLonger", "Updated Trigger Value: "+s);

                                // The screen stays open while the calls run and closes only after
                                // the server confirms the delay.
                                OpenLongerNotificationActivity.this.finish();
                            }

                            @Override
                            public void failed(String s) {
                                OpenLongerNotificationActivity.this.showAlertDialog(OpenLongerNotificationActivity.this.getString(R.string.activity_launch_error_title),
                                        OpenLongerNotificationActivity.this.getString(R.string.activity_settings_error_message));
                            }
                        });
                    }

                    @Override
                    public void failed(String s) {
                        // When the subscription fails, the delay update is never sent.
                        OpenLongerNotificationActivity.this.showAlertDialog(OpenLongerNotificationActivity.this.getString(R.string.activity_launch_error_title),
                                OpenLongerNotificationActivity.this.getString(R.string.activity_settings_error_message));
                    }
                }, true);
            }
            else {
                TalmeDor.sharedInstance().putDoorLongerState(garageDoor.getVarName(), value, new ResponseObject<String>() {
                    @Override
                    public void success(String s) {

                        if(Constants.DEBUG) Log.d("OpenLonger", "Updated Trigger Value: "+s);

                        OpenLongerNotificationActivity.this.finish();
                    }

                    @Override
                    public void failed(String s) {
                        OpenLongerNotificationActivity.this.showAlertDialog(OpenLongerNotificationActivity.this.getString(R.string.activity_launch_error_title),
                                OpenLongerNotificationActivity.this.getString(R.string.activity_settings_error_message));
                    }
                });
            }
        }
        else{
            // Nothing changed, so the normal back handling closes the screen without any server
            // call.
            super.onBackPressed();
        }
    }

    /**
     * Sends a view click through the same save-or-leave logic as the system back key.
     */
    public void backButtonPressed(View view){
        onBackPressed();
    }

    private boolean valuesHaveChanged(){
        // Both sides are compared in milliseconds; a change to either the switch or the delay
        // counts.
        return isTriggeredSwitch.isChecked() != originalSwitchSetting || originalLatchDuration != numberPicker.getValue() * ONE_MINUTE;
    }

    private void setValues(int value){

        TextView headerText = (TextView) findViewById(R.id.longer_notification_header);

        // Headers longer than 26 characters get the bold font from assets.
        // Typeface.createFromAsset throws if that asset file is absent.
        if(headerText.getText().length() > 26){
            headerText.setTypeface(Typeface.createFromAsset(getAssets(), "TTI-Brand-Bold.otf"));
        }

        // Wrapping is off, so scrolling stops at 1 and 99, and an out-of-range setValue is clamped
        // rather than wrapped.
        numberPicker.setWrapSelectorWheel(false);
        // The range is set before setDisplayedValues, because NumberPicker rejects a label array
        // shorter than max - min + 1. Here there are 99 labels for the range 1 to 99.
        numberPicker.setMaxValue(numberPickerDisplayNames.length);
        numberPicker.setMinValue(1);

        numberPicker.setDisplayedValues(numberPickerDisplayNames);
        numberPicker.setValue(value);
    }

    /**
     * Replaces any dialog already shown under the "alert" tag with a new one whose dismissal
     * finishes the activity. Exceptions, such as a fragment commit after the state is saved, are
     * swallowed and printed only in debug builds.
     */
    private void showAlertDialog(String title, String message){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("alert");
            if (prev != null) {
                ft.remove(prev);
                // The removal is committed in its own transaction before show() adds the new
                // dialog.
                ft.commit();
            }

            GDODialogFragment gdo = GDODialogFragment.newInstance(title, message);
            gdo.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OpenLongerNotificationActivity.this.finish();
                }
            });
            gdo.show(getSupportFragmentManager(), "alert");
        }
        catch(Exception e){

            if(Constants.DEBUG) e.printStackTrace();
        }
    }

}
