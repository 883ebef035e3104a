/*
 * Park-assist settings screen that sends each change to the device as soon as it is made, with no
 * save step. The layout id is set before the base onCreate runs; module and varName come from
 * SettingsBaseActivity. A 1 to 10 minute picker sends a new timer through updateValue, but only
 * once scrolling settles. The auto switch sends its state on each toggle and flips back if sending
 * fails. An info button opens InfoActivity with the park-assist info layout.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.InfoActivity;
import com.quasalor.techtronic.modules.ParkAssistModule;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;

import java.io.IOException;

public class ParkAssistSettingsActivity extends SettingsBaseActivity {

    NumberPicker numberPicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that the value is in place when the base class sets up
        // the screen.
        layoutId = R.layout.activity_park_assist_settings;
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_home_parking_assist);
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setListeners(){

        numberPicker = (NumberPicker) findViewById(R.id.settings_parking_numberPicker);
        // Index 0 holds "1 min", matching the picker range 1 to 10 set below.
        String[] displayValues = new String[] {"1 min", "2 min", "3 min", "4 min", "5 min", "6 min",
                "7 min", "8 min", "9 min", "10 min"};

        numberPicker.setMaxValue(10);
        numberPicker.setMinValue(1);
        numberPicker.setDisplayedValues(displayValues);
        numberPicker.setWrapSelectorWheel(false);

        // The module's stored timer in minutes. With wrapping off, a value outside 1 to 10 is
        // clamped to the nearest end.
        numberPicker.setValue(((ParkAssistModule)module).getTimer());

        // One object handles both events, so it can hold back a send for each step while a drag is
        // in progress.
        PickerListener pickerListener = new PickerListener();
        numberPicker.setOnScrollListener(pickerListener);
        numberPicker.setOnValueChangedListener(pickerListener);

        ((Switch) findViewById(R.id.settings_parking_calibrationSwitch)).setChecked(((ParkAssistModule)module).isAutoOn());

        ((Switch) findViewById(R.id.settings_parking_calibrationSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    // Each toggle sends at once. On an IOException the switch returns to its
                    // previous position.
                    TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.turnOnParkingAssist(varName, b, module.getModuleId(), module.getPortId()));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The listener is detached while reverting. Otherwise setChecked(!b) would run
                    // this method again and send the reverted state.
                    compoundButton.setOnCheckedChangeListener(null);
                    compoundButton.setChecked(!b);
                    compoundButton.setOnCheckedChangeListener(this);
                }
            }
        });

        findViewById(R.id.settings_parking_calibrateInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendToInfoActivity();
            }
        });

    }

    /**
     * The new timer is stored on the local module before sending, so the module keeps it even if
     * sendMessage throws.
     */
    private void updateValue(int value){

        if(Constants.DEBUG) Log.d("Parking Settings", "Scroll State Changed. New Value: "+value);

        ((ParkAssistModule)module).setTimer(value);

        try {
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setParkingAssistTimer(varName, value, module.getModuleId(), module.getPortId()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendToInfoActivity(){
        Intent intent = new Intent(this,InfoActivity.class);
        intent.putExtra("layout_tag", R.layout.info_module_park_assist);
        startActivity(intent);
    }

    private class PickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {

        /**
         * Starts idle, so a value change made without scrolling is sent at once.
         */
        private int scrollState = SCROLL_STATE_IDLE;

        @Override
        public void onValueChange(NumberPicker numberPicker, int i, int i1) {

            // While the wheel is moving, each step is skipped. Dragging from 2 to 6 fires changes
            // 3, 4, 5 and 6 without sending; the final 6 is sent when the state returns to idle.
            if(scrollState == SCROLL_STATE_IDLE) {
                updateValue(i1);
            }
        }

        @Override
        public void onScrollStateChange(NumberPicker numberPicker, int i) {

            // Stored so that onValueChange can tell whether a scroll is under way.
            scrollState = i;

            if(i == SCROLL_STATE_IDLE){
                updateValue(numberPicker.getValue());
            }
        }
    }
}
