package com.quasalor.techtronic.modules;

import com.talmedor.models.TiwiAttribute;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Base for all modules. It is Serializable, so subclass fields must be serializable too.
 */
public abstract class Module implements Serializable {

  /**
   * Every subclass handles this name and updates the port from it.
   */
  public static final String PORT_ID = "portId";
  private int portId;
  private int moduleId;
  private String moduleKey;

  /**
   * Leaves moduleKey null. Each subclass sets the key in its constructor, because
   * consumeAttributes calls equals on it and a null key would throw a NullPointerException.
   */
  public Module() {
  }

  public int getModuleId() {
    return moduleId;
  }

  public void setModuleId(int moduleId) {
    this.moduleId = moduleId;
  }

  public int getPortId() {
    return portId;
  }

  public void setPortId(int portId) {
    this.portId = portId;
  }

  public String getModuleKey() {
    return moduleKey;
  }

  public void setModuleKey(String moduleKey) {
    this.moduleKey = moduleKey;
  }

  /**
   * Consumes an ArrayList of TiwiAttributes and initializes the properties of the specific module
   * @param key the unique key for the module. This is to check if the module key and the key of
   *            the attributes match
   * @param attributes the list of attributes
   */
  public abstract void consumeAttributes(String key, ArrayList<TiwiAttribute> attributes);

  /**
   * Returns the resource of the module image
   * @return the drawable resource
   */
  public abstract int getModuleDrawable();

  /**
   *  Returns the header string resource associated with the module
   * @return header string resource
   */
  public abstract int getHeaderStringResource();

  /**
   *  Returns the resource of the layout
   * @return layout resource
   */
  public abstract int getModuleLayoutResource();
}
