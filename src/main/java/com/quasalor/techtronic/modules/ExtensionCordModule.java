/*
 * Represents an extension cord module that has no state of its own beyond the inherited key, port
 * and id. consumeAttributes updates only the port, and getPortString turns that port into a label
 * such as "1-2".
 */
package com.quasalor.techtronic.modules;

import android.util.Log;

import com.quasalor.techtronic.R;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class ExtensionCordModule extends Module {

  public ExtensionCordModule(String key, int portId, int id) {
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
      switch (attribute.getAttributeName()) {
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  /**
   * Port 0 maps to "1-2" and port 2 maps to "3-4"; every other port, including 1 and negative
   * values, maps to "5-6". The log call runs on every call, not only in debug builds.
   */
  public String getPortString() {
    Log.d("Extension Cord", "Port ID: " + this.getPortId());
    if (this.getPortId() == 0) {
      return "1-2";
    } else if (this.getPortId() == 2) {
      return "3-4";
    } else {
      return "5-6";
    }
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.power_cord;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_settings_power_cord_reel;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_extension_cord;
  }
}
