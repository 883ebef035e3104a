/*
 * Edits one environmental-sensor alert: low or high humidity, or low or high temperature. The type
 * comes from the notification_type extra, and the trigger itself comes as a serialized
 * TiWiTrigger. onCreate closes the screen if either extra is missing; otherwise setValues sets the
 * header texts and builds the picker labels for that type. Temperature labels start at -40 in the
 * user's unit and humidity labels start at 5. The picker then selects the label that matches the
 * trigger's current value. On back, the switch state is sent first. After that succeeds, the
 * picked label is parsed back to a number, changed to °F when the user prefers Celsius, and sent
 * as the trigger value; the screen finishes only when both calls succeed.
 */
package com.quasalor.techtronic.activities.settings;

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
import com.quasalor.techtronic.modules.EnvironmentalSensorModule;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.io.Serializable;
import java.util.Arrays;

public class PickerNotificationActivity extends FragmentActivity {

    private static String TAG = "PickerNotifActivity";

    /**
     * Extra key for the alert type string that setValues switches on.
     */
    public static String NOTIFICATION_TYPE = "notification_type"; // type TEXT
    /**
     * Extra key for the serialized TiWiTrigger being edited.
     */
    public static String TRIGGER_OBJECT = "trigger_object"; // type TiWiTrigger

    private String notificationType;
    private TiWiTrigger trigger;

    private TextView notificationHeader;
    private TextView notificationFlavorText;
    private NumberPicker settingsPicker;
    private Switch notificationSwitch;

    /**
     * Labels shown by the picker. The picker value is an index into this array, which
     * onBackPressed reads to recover the chosen number.
     */
    String[] pickerStrings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_picker_notification);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);

        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_notifications_edit);

        notificationHeader = (TextView) findViewById(R.id.picker_notification_header);
        notificationFlavorText = (TextView) findViewById(R.id.notificationName);

        settingsPicker = (NumberPicker) findViewById(R.id.settings_numberPicker);
        notificationSwitch = (Switch) findViewById(R.id.notification_enable_switch);

        if(getIntent().hasExtra(NOTIFICATION_TYPE)){

            // getExtras is non-null here, since hasExtra has just found an extra.
            notificationType = getIntent().getExtras().getString(NOTIFICATION_TYPE);

            // Verify trigger exists
            Serializable recievedObject = getIntent().getExtras().getSerializable(TRIGGER_OBJECT);
            if(recievedObject == null){
                Log.d(TAG, "Trigger not found for NOTIFICATION_TYPE: "+notificationType);
                finish();
                // The return stops the cast and setValues from running on a missing trigger.
                return;
            }
            trigger = (TiWiTrigger) recievedObject;
            setValues();
        }
        else{
            Log.d(TAG, NOTIFICATION_TYPE+" not found in Intent.  Exit Activity");
            finish();
        }
    }

    private void setValues(){

        // A type that matches no case leaves the header, text and picker as the layout defines
        // them.
        switch (notificationType){
            case "HumidityLowAlarm":
                notificationHeader.setText(getString(R.string.activity_home_carbon_monoxide_settings_min_humidity));
                notificationFlavorText.setText(getString(R.string.activity_notifications_min_hum));
                setHumidityValues();
                break;
            case "HumidityHighAlarm":
                notificationHeader.setText(getString(R.string.activity_home_carbon_monoxide_settings_max_humidity));
                notificationFlavorText.setText(getString(R.string.activity_notifications_max_hum));
                setHumidityValues();
                break;
            case "TempLowAlarm":
                notificationHeader.setText(getString(R.string.activity_home_carbon_monoxide_settings_min_temperature));
                notificationFlavorText.setText(getString(R.string.activity_notifications_min_temp));
                setTemperatureValues();
                break;
            case "TempHighAlarm":
                notificationHeader.setText(getString(R.string.activity_home_carbon_monoxide_settings_max_temperature));
                notificationFlavorText.setText(getString(R.string.activity_notifications_max_temp));
                setTemperatureValues();
                break;

        }
    }

    private void setTemperatureValues(){
        boolean celsius = UserCredentialUtil.getUserPreferenceUsesCelsius(this, TalmeDor.sharedInstance().getUser().getVarName());

        // The lowest label is -40 in both units.
        int tempMin = -40;

        if(celsius){

            // 106 labels, -40 to 65 °C.
            pickerStrings = new String[106];

        }
        else{

            // 191 labels, -40 to 150 °F.
            pickerStrings = new String[191];

        }

        for (int i = 0; i < pickerStrings.length; i++) {

            // Index i holds the reading i - 40, so index 0 is -40 and index 40 is 0.
            pickerStrings[i] = EnvironmentalSensorModule.getTemperatureValueString(i+tempMin, celsius);
        }

        notificationSwitch.setChecked(trigger.isSubscribed());

        // The stored value is found by matching its label. indexOf gives -1 when no label matches,
        // and that -1 is passed on to setValue.
        // Triggers hold °F, as EnvironmentSensorActivity reads them.
        int selectedPickerValue = Arrays.asList(pickerStrings).indexOf(EnvironmentalSensorModule.getTemperatureValueString(celsius ? EnvironmentalSensorModule.convertToCelsius(trigger.getValue()) : trigger.getValue(), celsius));
        setSettingsPicker(pickerStrings, selectedPickerValue);
    }

    private void setHumidityValues(){

        // 96 labels, from 5 to 100.
        pickerStrings = new String[96];

        for (int i = 0; i < pickerStrings.length; i++) {
            // Index i holds the reading i + 5, so a reading of 40 sits at index 35.
            pickerStrings[i] = EnvironmentalSensorModule.getHumidityValueString(i+5);
        }

        Log.d(TAG, "Humidity Value: "+trigger.getValue());
        // Readings of 5 or less are raised to 5, so they select index 0; a stored 3 shows as the
        // label for 5.
        int value = trigger.getValue() > 5 ? trigger.getValue() : 5;

        notificationSwitch.setChecked(trigger.isSubscribed());

        int selectedPickerValue = Arrays.asList(pickerStrings).indexOf(EnvironmentalSensorModule.getHumidityValueString(value));
        setSettingsPicker(pickerStrings, selectedPickerValue);
    }

    /**
     * The picker runs over indices 0 to length-1 rather than over readings. The range is set
     * before the labels, so their count matches the range.
     */
    private void setSettingsPicker(String[] displayText, int currentValueIndex){

        settingsPicker.setMinValue(0);
        settingsPicker.setMaxValue(displayText.length - 1);

        settingsPicker.setDisplayedValues(displayText);
        // Blocks focus on the picker's inner text field, so values can be chosen only by
        // scrolling, not typed in.
        settingsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        settingsPicker.setValue(currentValueIndex);

    }

    /**
     * Drops the last two characters of a label so that the rest parses as an integer in
     * onBackPressed. Null or empty input is returned unchanged.
     */
    private String removeSuffix(String string){
        return (string == null || string.length() == 0)
                ? string
                : string.substring(0, string.length() - 2);
    }

    /**
     * Replaces any existing "alert" dialog with a new one whose dismissal finishes the screen.
     * Exceptions are swallowed and printed only in debug builds.
     */
    private void showAlertDialog(String title, String message){
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("alert");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }

            GDODialogFragment gdo = GDODialogFragment.newInstance(title, message);
            gdo.setOnDismissListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PickerNotificationActivity.this.finish();
                }
            });
            gdo.show(getSupportFragmentManager(), "alert");
        }
        catch(Exception e){
            if(Constants.DEBUG) e.printStackTrace();
        }
    }

    public void backButtonPressed(View view){
        onBackPressed();
    }

    /**
     * super.onBackPressed is never called. The screen closes only through finish after both calls
     * succeed, or through dismissing the error dialog.
     */
    @Override
    public void onBackPressed() {

        // Update Switch Value
        TalmeDor.sharedInstance().subscribeToTrigger(trigger.getFullVarName(), notificationSwitch.isChecked(),
                new ResponseObject<String>() {
                    @Override
                    public void success(String response) {

                        // The picker value is an index, so this reads the label the user picked.
                        String returnedValue = removeSuffix(pickerStrings[settingsPicker.getValue()]);

                        // Integer.valueOf throws NumberFormatException if the trimmed label is not
                        // a plain integer.
                        int trigValue = Integer.valueOf(returnedValue);
                        // The Celsius preference is read again at save time. Example: 20 °C gives
                        // 20*9 = 180 in int arithmetic, then 180/5f = 36.0, plus 32 = 68. -40
                        // stays -40.
                        if (notificationType.startsWith("Temp") && UserCredentialUtil.getUserPreferenceUsesCelsius(PickerNotificationActivity.this, TalmeDor.sharedInstance().getUser().getVarName()))
                            trigValue = Math.round(trigValue * 9 / 5f + 32); // °C back to the trigger's °F

                        // Update Trigger Value
                        TalmeDor.sharedInstance().putNotificationTriggerState(trigger.getFullVarName(), trigValue, new ResponseObject<String>() {
                            @Override
                            public void success(String s) {

                                Log.d(TAG, "Trigger updated");
                                // Reached only after both the subscription and the value update
                                // succeed.
                                finish();
                            }

                            @Override
                            public void failed(String s) {

                                Log.d(TAG, "Trigger update failed");
                                showAlertDialog(getString(R.string.activity_launch_error_title),
                                        getString(R.string.activity_settings_error_message));
                            }
                        });
                    }

                    @Override
                    public void failed(String message) {

                        // When the subscription fails, the trigger value is not sent.
                        showAlertDialog(getString(R.string.activity_launch_error_title),
                                getString(R.string.activity_settings_error_message));
                    }
                }, true);
    }

}
