/*
 * Holds a parking assist module's on state, auto-on flag and laser timer, along with the inherited
 * key, port and id. The constructor seeds all of these. consumeAttributes can later overwrite any
 * of them, plus the port, from attribute lists whose key equals this module's key. Getters and
 * setters expose each value, and the overrides supply the icon, header string and layout.
 */
package com.quasalor.techtronic.modules;

import android.util.Log;

import com.quasalor.techtronic.R;
import com.talmedor.Constants;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class ParkAssistModule extends Module {

  private static final String TAG = ParkAssistModule.class.getSimpleName();
  public final static String MODULE_STATE = "moduleState";
  public final static String AUTO_ON = "autoOn";
  /**
   * Attribute name whose int value consumeAttributes stores in timer.
   */
  public static final String LASER_TIMER = "laserTimer";

  private boolean isOn;
  private boolean autoOn;
  private int timer;

  public ParkAssistModule(String key, int portId, int id, boolean on, boolean autoOn, int timer) {
    isOn = on;
    this.autoOn = autoOn;
    this.timer = timer;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(id);
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      // Logs each attribute name in debug builds, before the switch decides whether it is used.
      if (Constants.DEBUG) {
        Log.d(TAG, "ModuleName: " + key + ", " + attribute.getAttributeName());
      }
      // Booleans come from getBooleanValue, and the timer and port from getIntValue. Unknown names
      // are skipped, and a later duplicate overrides an earlier one.
      switch (attribute.getAttributeName()) {
        case MODULE_STATE:
          setIsOn(attribute.getBooleanValue());
          break;
        case AUTO_ON:
          setAutoOn(attribute.getBooleanValue());
          break;
        case LASER_TIMER:
          setTimer(attribute.getIntValue());
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  public boolean isOn() {
    return isOn;
  }

  public void setIsOn(boolean on) {
    isOn = on;
  }

  public boolean isAutoOn() {
    return autoOn;
  }

  public void setAutoOn(boolean autoOn) {
    this.autoOn = autoOn;
  }

  public int getTimer() {
    return timer;
  }

  public void setTimer(int timer) {
    this.timer = timer;
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.parking_assist;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_parking_assist;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_parking_assist;
  }
}
