/*
 * Tracks a Bluetooth speaker module's power and microphone flags, along with the key, port and id
 * inherited from Module, and supplies its icon, header text and layout. consumeAttributes applies
 * only lists whose key equals this module's key, copying recognized values into the fields that
 * the getters return.
 */
package com.quasalor.techtronic.modules;

import android.util.Log;

import com.quasalor.techtronic.R;
import com.talmedor.Constants;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class BluetoothSpeakerModule extends Module {

  public final static String MODULE_STATE = "moduleState";
  /**
   * The incoming attribute name is spelled "micEnable", and that exact string is what the switch
   * matches.
   */
  public final static String MIC_ENABLED = "micEnable";


  private boolean isOn;
  private boolean micEnabled;

  public BluetoothSpeakerModule(String key, int portId, int id, boolean isOn, boolean mic) {
    this.isOn = isOn;
    this.micEnabled = mic;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(id);
  }

  public boolean getIsOn() {
    return isOn;
  }

  public boolean getMicEnabled() {
    return micEnabled;
  }

  public void setIsOn(boolean on) {
    isOn = on;
  }

  public void setMicEnabled(boolean mic) {
    micEnabled = mic;
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    if (!this.getModuleKey().equals(key)) {
      return;
    }
    // The key is logged only in debug builds, and only after the key check has passed.
    if (Constants.DEBUG) {
      Log.d("BluetoothSpeakerModule", "Key: " + this.getModuleKey());
    }

    for (TiwiAttribute attribute : attributes) {
      // MODULE_STATE and MIC_ENABLED read boolean values while PORT_ID reads an int; any other
      // name is skipped.
      switch (attribute.getAttributeName()) {
        case MODULE_STATE:
          setIsOn(attribute.getBooleanValue());
          break;
        case MIC_ENABLED:
          setMicEnabled(attribute.getBooleanValue());
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.bluetooth_speaker;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_bluetooth_speaker;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_bluetooth_speaker_layout;
  }
}
