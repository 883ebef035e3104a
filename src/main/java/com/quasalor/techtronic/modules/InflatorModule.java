/*
 * Tracks whether an inflator module is on, along with the inherited key, port and id.
 * consumeAttributes copies the on/off state and the port from attribute lists carrying this
 * module's key, and the overrides provide its icon, header and layout.
 */
package com.quasalor.techtronic.modules;

import android.util.Log;

import com.quasalor.techtronic.R;
import com.talmedor.Constants;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class InflatorModule extends Module {

  private static final String TAG = InflatorModule.class.getSimpleName();
  public static final String MODULE_STATE = "moduleState";
  private boolean isOn;

  public InflatorModule(String key, int portId, int id, boolean on) {
    isOn = on;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(id);
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    // Logs every incoming key in debug builds, before checking whether the list belongs to this
    // module, so keys for other modules appear in the log too.
    if (Constants.DEBUG) {
      Log.d(TAG, key);
    }

    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      // Logs each attribute name in debug builds, including names the switch ignores.
      if (Constants.DEBUG) {
        Log.d(TAG, attribute.getAttributeName());
      }
      switch (attribute.getAttributeName()) {
        case MODULE_STATE:
          setIsOn(attribute.getBooleanValue());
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

  @Override
  public int getModuleDrawable() {
    return R.drawable.inflator_hose;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_inflator;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_inflator;
  }
}
