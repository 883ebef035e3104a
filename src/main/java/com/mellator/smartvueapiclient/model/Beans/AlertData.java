/*
 * Wraps one alert record parsed from a JSON object in public final fields. Missing keys become 0
 * for numbers and an empty string for text, through org.json's opt getters.
 */
package com.mellator.smartvueapiclient.model.Beans;

import org.json.JSONObject;

public class AlertData {
  final public Integer id;
  final public Integer nvr_id;
  final public Integer alert_type_id;
  final public String start_at;
  final public String end_at;
  final public String name;
  public AlertData(JSONObject json) {
    this.id = json.optInt("id");
    this.nvr_id = json.optInt("nvr_id");
    this.alert_type_id = json.optInt("alert_type_id");
    this.start_at = json.optString("start_at");
    this.end_at = json.optString("end_at");
    this.name = json.optString("name");
  }
}
