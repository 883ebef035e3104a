/*
 * Lets the user choose a garage door light timer of 1 to 10 minutes and sends each settled choice
 * to the door. onCreate reads the GarageDoor from the intent, fills the NumberPicker with the
 * door's current timer and attaches one PickerListener for both scroll and value events.
 * updateValue sends a setLightTimer command through the TalmeDor shared instance. On success it
 * updates the local door and returns it as the activity result; on IOException it resets the
 * picker and shows a toast.
 */
package com.quasalor.techtronic.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.util.GarageDoor;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.talmedor.TalmeDor;

import java.io.IOException;

public class LightNotificationActivity extends FragmentActivity {
    public static final String GDO_TAG = "garage_door_tag";
    /**
     * Picker values run 1..length, so value n shows label n-1; for example, value 3 displays "3
     * min".
     */
    String[] numberPickerDisplayNames = {"1 min", "2 min", "3 min", "4 min", "5 min", "6 min", "7 min", "8 min", "9 min", "10 min"};
    GarageDoor garageDoor;
    NumberPicker numberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_light_notification);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_settings);
        ((TextView) findViewById(R.id.titlebar_header_text)).setText(R.string.activity_settings_gdo_led_light);

        //Get GarageDoor Object
        this.garageDoor = (GarageDoor) getIntent().getSerializableExtra(GDO_TAG);

        //Initialize UI Elements and Set
        numberPicker = (NumberPicker) findViewById(R.id.light_numberPicker);
        // The intent must carry a GarageDoor under GDO_TAG; if it is missing, the extra is null
        // and this call throws.
        setValues(garageDoor.getLightTimer());
        setListeners();
    }

    //Back Listener
    public void backButtonPressed(View view) {
        onBackPressed();
    }

    //Class Methods
    private void setValues(int value) {
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMaxValue(numberPickerDisplayNames.length);
        numberPicker.setMinValue(1);
        numberPicker.setDisplayedValues(numberPickerDisplayNames);
        // With wrapping off, NumberPicker clamps a stored timer outside 1..10 to the nearest end.
        numberPicker.setValue(value);
    }

    /**
     * Sends one update per settled choice: changes during a fling arrive while the scroll state is
     * not idle and are skipped, and the final value is sent when scrolling returns to idle.
     */
    private class PickerListener implements NumberPicker.OnScrollListener, NumberPicker.OnValueChangeListener {
        private int scrollState = 0;

        @Override
        public void onScrollStateChange(NumberPicker view, int scrollState) {
            // Stored so that onValueChange can tell a mid-scroll change from a tap made while
            // idle.
            this.scrollState = scrollState;
            if (scrollState == SCROLL_STATE_IDLE) {
                updateValue(view.getValue());
            }
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            if (this.scrollState == SCROLL_STATE_IDLE) {
                updateValue(newVal);
            }
        }
    }


    private void updateValue(int value) {
        try {
            TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.setLightTimer(garageDoor.getVarName(), value, garageDoor.getDoorPort(), garageDoor.getDoorModuleId()));
            //Manually Update Garage Door
            this.garageDoor.setLightTimer(value);
            //Return updated Garage Door
            Intent resultData = new Intent();
            resultData.putExtra("settings_garage_door", garageDoor);
            // Result code 1 carries the updated door back to the caller under
            // "settings_garage_door".
            setResult(1, resultData);
        } catch (IOException e) {
            e.printStackTrace();
            // The local door still holds the last confirmed timer because it is updated only after
            // a successful send.
            numberPicker.setValue(garageDoor.getLightTimer());
            Toast.makeText(this, "Unable to update light timer", Toast.LENGTH_SHORT).show();
        }
    }

    private void setListeners() {
        PickerListener listener = new PickerListener();
        numberPicker.setOnScrollListener(listener);
        numberPicker.setOnValueChangedListener(listener);
    }

}//End LightNotification Class
