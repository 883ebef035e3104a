/*
 * Settings screen for an environmental sensor on a garage door that arrives in the intent extras.
 * On each resume it fetches all triggers, files the door's triggers into the door object and keeps
 * the temperature, humidity, battery and end-of-life triggers on the current module's port in
 * fields. setValues then fills the views from those fields, using the user's Celsius preference.
 * Tapping a threshold row opens the picker screen for that trigger. The battery switch subscribes
 * or unsubscribes the low-battery and end-of-life triggers as a chained pair of requests.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.modules.EnvironmentalSensorModule;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.SegmentedToggleSwitch;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.util.List;

public class EnvironmentSensorActivity extends SettingsBaseActivity{

    /**
     * Extras key for the GarageDoor, both when this screen is started and when it forwards the
     * door to PickerNotificationActivity.
     */
    public static String GDO_TAG = "gdo_object";

    private final static String TAG = "EnvSensor";

    private GarageDoor garageDoor;

    private TextView maxTempTextView;
    private TextView minTempTextView;
    private TextView maxHumTextView;
    private TextView minHumTextView;
    private SegmentedToggleSwitch unitsToggle;
    private Switch lowBattery;

    /**
     * Filled by assignTrigger from the latest fetch and only overwritten, never cleared, so a
     * trigger missing from a later response keeps its earlier value; each stays null until a
     * matching trigger arrives.
     */
    private TiWiTrigger tempHighAlarm;
    private TiWiTrigger tempLowAlarm;
    private TiWiTrigger humidityHighAlarm;
    private TiWiTrigger humidityLowAlarm;
    private TiWiTrigger lowBatteryAlarm;
    private TiWiTrigger endOfLifeAlarm;

    @Override
    protected void onCreate(Bundle bundle){
        // Assigned before super.onCreate so the value is already in place when the base class
        // runs.
        layoutId = R.layout.activity_environment_sensor_settings;
        super.onCreate(bundle);
        setTitle(R.string.activity_home_carbon_monoxide_alarm);
        unitsToggle = (SegmentedToggleSwitch) findViewById(R.id.settings_environment_unitsToggleSwitch);
        maxTempTextView = (TextView) findViewById(R.id.max_temp_textview);
        minTempTextView = (TextView) findViewById(R.id.min_temp_textview);
        maxHumTextView = (TextView) findViewById(R.id.max_hum_textview);
        minHumTextView = (TextView) findViewById(R.id.min_hum_textview);
        lowBattery = (Switch) findViewById(R.id.settings_environment_lowBatterySwitch);

        // Without the extra the screen finishes itself, and garageDoor stays null.
        if(getIntent().hasExtra(GDO_TAG)){
            garageDoor = (GarageDoor) getIntent().getExtras().getSerializable(GDO_TAG);
        }else{
            finish();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every resume, so values changed on the picker screen show up when the user comes
        // back here.
        getTriggers();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }


    private void setValues(){
        // Listeners are detached first so the setSelected and setChecked calls below don't fire
        // the handlers; otherwise lowBattery.setChecked would send a subscribe request and the
        // units toggle would rewrite the preference and recurse into setValues.
        removeListeners();
        EnvironmentalSensorModule esModule = (EnvironmentalSensorModule) module;
        Log.d(TAG, "SensorModule - PortId: " + module.getPortId() + ", Key: " + module.getModuleKey());
        boolean celsius = UserCredentialUtil.getUserPreferenceUsesCelsius(this,TalmeDor.sharedInstance().getUser().getVarName());
        unitsToggle.setSelected(celsius);
        Log.d(TAG,"SetValues()");
        // A pair is only shown when both its high and low triggers are present; if either is
        // missing, both text views keep their previous text.
        if(tempHighAlarm != null && tempLowAlarm != null){
            // The stored trigger value is converted only for Celsius users; for Fahrenheit it is
            // formatted as stored.
            if(celsius){
                maxTempTextView.setText(EnvironmentalSensorModule.getTemperatureValueString(EnvironmentalSensorModule.convertToCelsius(tempHighAlarm.getValue()),celsius));
                minTempTextView.setText(EnvironmentalSensorModule.getTemperatureValueString(EnvironmentalSensorModule.convertToCelsius(tempLowAlarm.getValue()),celsius));
            }else{
                maxTempTextView.setText(EnvironmentalSensorModule.getTemperatureValueString(tempHighAlarm.getValue(),celsius));
                minTempTextView.setText(EnvironmentalSensorModule.getTemperatureValueString(tempLowAlarm.getValue(),celsius));
            }
        }
        if(humidityHighAlarm != null && humidityLowAlarm != null){
            maxHumTextView.setText(EnvironmentalSensorModule.getHumidityValueString(humidityHighAlarm.getValue()));
            minHumTextView.setText(EnvironmentalSensorModule.getHumidityValueString(humidityLowAlarm.getValue()));
        }
        if(lowBatteryAlarm != null) {
            Log.d(TAG,"LowBatteryAlarm value: " + lowBatteryAlarm.getValue());
            // The switch shows the low-battery subscription, which is what it toggles.
            lowBattery.setChecked(lowBatteryAlarm.isSubscribed());
        }
        setListeners();
    }

    private void sendToNotificationActivity(String type, TiWiTrigger trigger){
        final Intent newIntent = new Intent(this, PickerNotificationActivity.class);
        newIntent.putExtra(PickerNotificationActivity.NOTIFICATION_TYPE, type);
        newIntent.putExtra(PickerNotificationActivity.TRIGGER_OBJECT, trigger);
        newIntent.putExtra(GDO_TAG, garageDoor);

        startActivity(newIntent);
    }

    /**
     * Passes true as the extra argument to getTriggers, as the subscribe calls in this file also
     * do.
     */
    private void getTriggers(){
        TalmeDor.sharedInstance().getTriggers(new ResponseObject<List<TiWiTrigger>>() {
            @Override
            public void success(List<TiWiTrigger> results) {
                // The door's trigger list is rebuilt from scratch, but only triggers whose var
                // name equals the door's are added, and of those only the ones on the module's
                // port also land in this screen's fields.
                garageDoor.clearTriggerList();
                for(TiWiTrigger trigger : results){
                    if(trigger.getVarName().equals(garageDoor.getVarName())){
                        garageDoor.addTrigger(trigger);
                        if(trigger.getPortId() == module.getPortId()){
                            assignTrigger(trigger);
                        }
                    }
                }
                // setValues touches views, so it is posted to the UI thread rather than run inside
                // the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setValues();
                    }
                });
            }

            @Override
            public void failed(String error) {
                if(Constants.DEBUG)
                    Log.d(TAG,"Get Triggers Failed: " + error);
            }
        },true);
    }

    private void assignTrigger(TiWiTrigger trigger){
        // Trigger types not listed are ignored; if two triggers share a type, the later one in the
        // list wins.
        switch (trigger.getTriggerType()) {
            case "TempHighAlarm":
                tempHighAlarm = trigger;
                break;
            case "TempLowAlarm":
                tempLowAlarm = trigger;
                break;
            case "HumidityHighAlarm":
                humidityHighAlarm = trigger;
                break;
            case "HumidityLowAlarm":
                humidityLowAlarm = trigger;
                break;
            case "BatteryLowAlarm":
                lowBatteryAlarm = trigger;
                break;
            case "EndOfLifeAlarm":
                endOfLifeAlarm = trigger;
                break;
        }
    }


    private void removeListeners(){
        unitsToggle.setOnCheckedChangeListener(null);
        findViewById(R.id.settings_environment_maxTemperatureLayout).setOnClickListener(null);
        findViewById(R.id.settings_environment_minTemperatureLayout).setOnClickListener(null);
        findViewById(R.id.settings_environment_maxHumidityLayout).setOnClickListener(null);
        findViewById(R.id.settings_environment_minHumidityLayout).setOnClickListener(null);
        lowBattery.setOnCheckedChangeListener(null);
    }

    /**
     * The click handlers pass the current field, so a row tapped before any fetch has filled it
     * sends a null trigger to the picker.
     */
    private void setListeners(){
        unitsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean newValue) {

                if (Constants.DEBUG)
                    Log.d("TempUnitSettings", "SegmentToggle: " + newValue);

                // The preference is keyed by the user's var name, matching the read in setValues,
                // which then redraws the temperatures in the new unit.
                UserCredentialUtil.setUserPreferencesUsesCelsius(EnvironmentSensorActivity.this, TalmeDor.sharedInstance().getUser().getVarName(), newValue);
                setValues();
            }
        });
        findViewById(R.id.settings_environment_maxTemperatureLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToNotificationActivity("TempHighAlarm", tempHighAlarm);
            }
        });
        findViewById(R.id.settings_environment_minTemperatureLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToNotificationActivity("TempLowAlarm", tempLowAlarm);
            }
        });
        findViewById(R.id.settings_environment_maxHumidityLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToNotificationActivity("HumidityHighAlarm", humidityHighAlarm);
            }
        });
        findViewById(R.id.settings_environment_minHumidityLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToNotificationActivity("HumidityLowAlarm", humidityLowAlarm);
            }
        });
        lowBattery.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                toggleBatterySubscription(b);
            }
        });
    }

    /**
     * Low battery is sent first, and end of life only after that succeeds. If either request
     * fails, getTriggers reloads the state, and setValues then resets the switch to the
     * low-battery trigger's subscription.
     */
    private void toggleBatterySubscription(final boolean subscribe){
        //We need to subscribe to both battery low and end of life
        if(lowBatteryAlarm == null){
            Log.d(TAG,"No low battery trigger for this module");
            return;
        }
        final String lowBatFullVarName = lowBatteryAlarm.getFullVarName();
        if(Constants.DEBUG)
            Log.d(TAG,"Sending subscribe: " + lowBatFullVarName);
        TalmeDor.sharedInstance().subscribeToTrigger(lowBatFullVarName, subscribe, new ResponseObject<String>() {
            @Override
            public void success(String response) {
                //sub to end of life
                if(endOfLifeAlarm == null){
                    Log.d(TAG,"No end of life trigger for this module");
                    return;
                }
                TalmeDor.sharedInstance().subscribeToTrigger(endOfLifeAlarm.getFullVarName(), subscribe, new ResponseObject<String>() {
                    @Override
                    public void success(String response) {
                        if(Constants.DEBUG)
                            Log.d(TAG, "Successfully subscribed to trigger: " + response);
                    }

                    @Override
                    public void failed(String error) {
                        Log.d(TAG, "Error subscribing: " + error);
                        getTriggers();
                    }
                },true);
            }

            @Override
            public void failed(String error) {
                Log.d(TAG,"Error subscribing: " + error);
                getTriggers();
            }
        }, true);
    }

}
