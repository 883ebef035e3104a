/*
 * Settings screen for a Bluetooth speaker module, where one segmented switch controls whether its
 * microphone is enabled. It sets layoutId before the base onCreate and stops early when no module
 * arrived. The switch starts selected when the mic is off. Each change sends an adjustSpeaker
 * command through TalmeDor with the speaker's on state, the inverted switch state as the mic flag,
 * and the module and port ids.
 */
package com.quasalor.techtronic.activities.settings;

import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.modules.BluetoothSpeakerModule;
import com.quasalor.techtronic.util.SegmentedToggleSwitch;
import com.quasalor.techtronic.util.TiwiGDOCommands;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;

import java.io.IOException;

public class SpeakerSettingsActivity extends SettingsBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Needed before super.onCreate, which inflates layoutId.
        layoutId = R.layout.activity_speaker_settings;
        super.onCreate(savedInstanceState);
        // The base class has already called finish here, so title and listeners are skipped for
        // the null module.
        if (module == null) return;
        setTitle(R.string.activity_home_bluetooth_speaker);
        setListeners();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

    }

    private void setListeners() {

        SegmentedToggleSwitch sts = (SegmentedToggleSwitch) findViewById(R.id.settings_speakerToggleSwitch);
        // Casts the base module to BluetoothSpeakerModule; selected means mic off, e.g.
        // getMicEnabled() true leaves the switch unselected.
        sts.setSelected(!((BluetoothSpeakerModule)module).getMicEnabled());
        sts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(Constants.DEBUG)Log.d("SpeakerSettings", "SegmentToggle: " + isChecked);
                BluetoothSpeakerModule speaker = (BluetoothSpeakerModule)module;
                try {
                    //Micenabled property of Bluetooth Speaker uiModule class = NOT( isChecked ) where isChecked is the settings Button toggle.
                    TalmeDor.sharedInstance().sendMessage(TiwiGDOCommands.adjustSpeaker(varName, speaker.getIsOn(), !isChecked, module.getModuleId(), module.getPortId()));
                } catch (IOException e) {
                    // A failed send is printed, and the switch returns to its previous position.
                    e.printStackTrace();
                    // The listener is detached while reverting so setChecked does not fire it
                    // again and send a second command, then reattached with this.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            }
        });
    }
}
