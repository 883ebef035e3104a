/*
 * Tracks a variable-speed fan module's speed along with the inherited key, port and id.
 * consumeAttributes updates the speed and port only when the attributes are tagged with this
 * module's key, and the remaining overrides supply the fan's icon, header string and layout.
 */
package com.quasalor.techtronic.modules;

import com.quasalor.techtronic.R;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class FanModule extends Module {

  /**
   * The incoming attribute is named "speed", and that string, not the constant's name, is what the
   * switch matches.
   */
  public final static String FAN_SPEED = "speed";

  private int speed;

  public FanModule(String key, int portId, int id, int speed) {
    this.speed = speed;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(id);
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      switch (attribute.getAttributeName()) {
        // The speed is stored exactly as received, with no range check.
        case FAN_SPEED:
          setSpeed(attribute.getIntValue());
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.variable_speed_fan;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_variable_speed_fan;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_fan_layout;
  }
}
