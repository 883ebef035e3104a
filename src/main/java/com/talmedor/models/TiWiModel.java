/*
 * Base for the models. The constructor parses a JSON object into a map with Gson and keeps the
 * original text, and subclasses read from that map. breakOutDataArray splits a JSON array into one
 * model per element, and digAttributes walks nested maps.
 */
package com.talmedor.models;

import com.talmedor.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TiWiModel implements Serializable {
  protected Map<String, Object> attributes;

  protected String mJsonString;

  /**
   * The input must be a top-level array. Each element is reserialized, so every model keeps its
   * own JSON text.
   */
  protected static <T extends TiWiModel> List<T> breakOutDataArray(String jsonString, JsonToModel<T> instantiator) {
    List<Map<String, Object>> dataList = Constants.gson.fromJson(jsonString, List.class);

    List<T> deviceList = new ArrayList<T>();

    for (Map<String, Object> deviceData : dataList) {
      String subString = Constants.gson.toJson(deviceData);
      deviceList.add(instantiator.map(subString));
    }

    return deviceList;
  }

  public TiWiModel(String jsonString) {
    attributes = Constants.gson.fromJson(
            jsonString,
            Map.class
    );
    mJsonString = jsonString;
  }

  public String getRaw() {

    return this.mJsonString;
  }

  public String getId() {
    return (String) attributes.get("_id");
  }


  protected String getMetaDataAttribute(String key) {
    if (attributes.get("metaData") == null) {
      return null;
    }

    return ((Map<String, String>) attributes.get("metaData")).get(key);

  }


  // Allows HashMaps of any depth to be traversed using a single method call
  public static Object digAttributes(Map<String, Object> dataSet, String... argv) {
    try {
      Map<String, Object> holder = dataSet;
      for (int j = 0; j < argv.length - 1; j++) {
        holder = (Map<String, Object>) holder.get(argv[j]);
      }
      return holder.get(argv[argv.length - 1]);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Returns "" when varName is absent.
   */
  public String getVarName() {
    String returnVal = (String) attributes.get("varName");
    if (returnVal == null) {
      returnVal = "";
    }
    return returnVal;
  }

  protected interface JsonToModel<T> {
    T map(String jsonStr);
  }

}
