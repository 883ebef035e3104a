/*
 * Holds the charge level of one backup battery module and maps it to a battery icon. The
 * constructor fills the key, port and id kept by Module. consumeAttributes refreshes the level and
 * port from attribute lists tagged with this module's key. getChargeValueResource turns the stored
 * level into one of five drawables.
 */
package com.quasalor.techtronic.modules;

import android.content.Context;

import com.quasalor.techtronic.R;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class BackupChargerModule extends Module {


  /**
   * Attribute name that consumeAttributes matches in order to update chargeLevel.
   */
  static public final String CHARGE_LEVEL = "chargeLevel";

  private int chargeLevel;

  public BackupChargerModule(String key, int portId, int id, int chargeLevel) {
    this.chargeLevel = chargeLevel;
    this.setModuleKey(key);
    this.setPortId(portId);
    this.setModuleId(id);
  }

  public int getChargeLevel() {
    return chargeLevel;
  }

  public void setChargeLevel(int chargeLevel) {
    this.chargeLevel = chargeLevel;
  }

  /**
   * Gets the correct resource to display the current charge value
   *
   * @param context The calling context
   * @return int - The correct R.drawable resource
   */
  public int getChargeValueResource(Context context) {
    // Both 0 and 255 give the unknown icon, and other levels fall into bands. For example, 60 is
    // above 50 but not above 75, so it gets battery_3, while 25 and any lower value, including
    // negatives, get battery_1.
    if (chargeLevel == 0 || chargeLevel == 255) {
      return R.drawable.battery_unknown;
    } else if (chargeLevel > 75) {
      return R.drawable.battery_4;
    } else if (chargeLevel > 50) {
      return R.drawable.battery_3;
    } else if (chargeLevel > 25) {
      return R.drawable.battery_2;
    } else {
      return R.drawable.battery_1;
    }
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    // The module key must be set before this runs, since equals is called on it; lists meant for
    // other modules are ignored.
    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      // Names the switch doesn't recognize are skipped, and when a name repeats, the last value in
      // the list wins.
      switch (attribute.getAttributeName()) {
        case CHARGE_LEVEL:
          setChargeLevel(attribute.getIntValue());
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.battery_backup;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_battery_backup;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_battery_layout;
  }
}
