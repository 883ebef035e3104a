/*
 * Represents a security camera module by its connection state and MAC address, alongside the
 * inherited key, port and id. The constructor sets everything through setters. consumeAttributes
 * later updates the connection state and port from attribute lists carrying this module's key.
 * getConnectionStringResource turns the state into connected or not-connected text. The MAC
 * address stays fixed after construction, because its setter is private and no attribute updates
 * it.
 */
package com.quasalor.techtronic.modules;

import android.util.Log;

import com.quasalor.techtronic.R;
import com.talmedor.Constants;
import com.talmedor.models.TiwiAttribute;

import java.util.ArrayList;

public class CameraModule extends Module {

  public final static String CONNECTION_STATE = "connectionState";
  public final static String MAC_ADDRESS = "macAddress";
  /**
   * Only this state value counts as connected in getConnectionStringResource.
   */
  public final static int STATE_CONNECTED = 4;
  private static final String TAG = CameraModule.class.getSimpleName();

  private int connectionState;
  private String macAddress;

  public CameraModule(String key, int portId, int id, int connectionState, String macAddress) {
    // Logs the raw constructor arguments in debug builds only.
    if (Constants.DEBUG) {
      Log.d(TAG, "ModuleName: " + key + ", ConnectionState: " + connectionState + ", MacAddress: " + macAddress);
    }
    this.setModuleKey(key);
    this.setMacAddress(macAddress);
    this.setPortId(portId);
    this.setModuleId(id);
    this.setConnectionState(connectionState);
  }

  @Override
  public void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes) {
    if (!this.getModuleKey().equals(key)) {
      return;
    }

    for (TiwiAttribute attribute : attributes) {
      switch (attribute.getAttributeName()) {
        case CONNECTION_STATE:
          if (Constants.DEBUG) {
            Log.d(TAG, "ModuleName: " + key + ", " + attribute.getAttributeName() + ", Value: " + attribute.getIntValue());
          }
          setConnectionState(attribute.getIntValue());
          break;
        case PORT_ID:
          setPortId(attribute.getIntValue());
          break;
      }
    }
  }

  /**
   * Private, so the state changes only through the constructor or consumeAttributes.
   */
  private void setConnectionState(int i) {
    connectionState = i;
  }

  private void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public int getConnectionState() {
    return connectionState;
  }

  public int getConnectionStringResource() {
    // Any value other than 4, such as 3 or 0, yields the not-connected string.
    if (connectionState == STATE_CONNECTED) {
      return R.string.camera_connected;
    } else {
      return R.string.camera_not_connected;
    }
  }

  public String getMacAddress() {
    return macAddress;
  }

  @Override
  public int getModuleDrawable() {
    return R.drawable.module_camera;
  }

  @Override
  public int getHeaderStringResource() {
    return R.string.activity_home_security_camera;
  }

  @Override
  public int getModuleLayoutResource() {
    return R.layout.module_camera_layout;
  }
}
