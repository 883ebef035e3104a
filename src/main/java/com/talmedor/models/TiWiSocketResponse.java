/*
 * Parses one socket frame: a known header prefix is stripped, then the remaining JSON is read once
 * into a Gson map. Most getters read top-level keys from that map, while getAttribute and
 * getVarname parse the stored text again with org.json to read the "params" object. The device
 * model uses the profile, attribute, varname, value and last value to find and update one nested
 * attribute.
 */
package com.talmedor.models;

import com.google.gson.JsonSyntaxException;
import com.talmedor.Constants;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TiWiSocketResponse {

  public static final int AUTHORIZATION_ID = 3;

  private static String HEADER_FIVE = "5:::";
  private static String HEADER_FIVE_ALT = "5::";

  private static String HEADER_ONE = "1:::";
  private static String HEADER_ONE_ALT = "1::";

  private static String HEADER_TWO = "2:::";
  private static String HEADER_TWO_ALT = "2::";

  private Map<String, Object> response;

  private String json;

  public TiWiSocketResponse(String jsonString) throws JsonSyntaxException {
    // Every reader of the frame, getRaw included, sees it without its header.
    this.json = removeHeaders(jsonString);
    response = Constants.gson.fromJson(json, Map.class);

  }

  /**
   * Three-colon forms are checked before two-colon ones, so "5:::{...}" loses all four header
   * characters instead of leaving a stray colon. Only the first match is removed, and text without
   * a listed header passes through unchanged.
   */
  private String removeHeaders(String jsonString) {
    String[] headers = {HEADER_ONE, HEADER_TWO, HEADER_FIVE, HEADER_ONE_ALT, HEADER_TWO_ALT, HEADER_FIVE_ALT};
    for (String header : headers) {
      if (jsonString.startsWith(header)) {
        return jsonString.substring(header.length());
      }
    }

    return jsonString;
  }


  public String getEvent() {
    return (String) response.get("event");
  }

  public String getName() {
    return (String) response.get("name");
  }

  /**
   * Gson reads JSON numbers in a map as Double, hence the cast. -1 means the frame has no id.
   */
  public int getId() {
    int returnValue = -1;
    Double idVal = (Double) response.get("id");
    if (idVal != null) {
      returnValue = idVal.intValue();
    }
    return returnValue;
  }

  public String getProfile() {
    return (String) response.get("profile");
  }

  public Date getTimeStamp() {
    // Reads the first element of "args". timeStamp is taken as milliseconds since the epoch, and
    // null is returned when the key is absent.
    Map<String, Object> paramsMap = (Map<String, Object>) ((List<Object>) response.get("args")).get(0);
    Date parseDate = null;
    String timeKey = "timeStamp";
    if (paramsMap.containsKey(timeKey)) {
      double value = (Double) paramsMap.get(timeKey);
      parseDate = new Date((long) value);
    }
    return parseDate;
  }

  public Object getValue() {
    return response.get("value");
  }

  public Object getLastValue() {
    return response.get("lastValue");
  }

  public String getRaw() {
    return this.json;
  }

  public String getAttribute() {
    JSONObject placeHolder;

    try {

      if (this.response.containsKey("params")) {
        placeHolder = new JSONObject(this.json);
        placeHolder = placeHolder.getJSONObject("params");
        // Returns whichever key the iterator yields first, so with several params keys the choice
        // follows JSONObject's key order. An empty params object gives "".
        Iterator jObjKeyIt = placeHolder.keys();
        if (jObjKeyIt.hasNext()) {
          return (String) jObjKeyIt.next();
        }
      }

      return "";

    } catch (ClassCastException e) {
      e.printStackTrace();
      return "";
    } catch (JSONException e) {
      e.printStackTrace();
      return "";
    }

  }

  public String getVarname() {
    JSONObject placeHolder;

    try {

      if (this.response.containsKey("params")) {
        placeHolder = new JSONObject(this.json);
        placeHolder = placeHolder.getJSONObject("params");
        String returnValue = placeHolder.getString("topic");
        // Drops the last dotted segment of params.topic: "lamp.switch" gives "lamp", and a topic
        // with no dot gives "".
        int lastDot = returnValue.lastIndexOf(".");
        return lastDot >= 0 ? returnValue.substring(0, lastDot) : "";
      }

    } catch (ClassCastException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return "";

  }

  public String getMethod() {
    try {
      // Returns "" when method is absent or not a string.
      if (this.response.containsKey("method")) {
        return (String) this.response.get("method");
      }
      return "";
    } catch (ClassCastException e) {
      return "";
    }

  }


}
