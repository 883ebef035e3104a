/*
 * Parses one event from JSON, using 0 or "" for missing keys. It also precomputes the start time
 * as a number for numeric use. nvr_id stays mutable because DataCache overwrites it with the NVR
 * the request was made for.
 */
package com.mellator.smartvueapiclient.model.Beans;

import com.mellator.smartvueapiclient.model.Helpers.DateHelper;

import org.json.JSONObject;

public class EventData {

    final public Integer id;
    final public Integer camera_id;
    final public Integer event_type_id;
    final public Integer user_id;
    public Integer nvr_id;
    final public String start_at;
    final public String end_at;
    final public String meta;
    
    final public Double start_at_unix_timestamp;

    public EventData(JSONObject json) {
        this.id = json.optInt("id");
        this.camera_id = json.optInt("camera_id");
        this.event_type_id = json.optInt("event_type_id");
        this.user_id = json.optInt("user_id");
        this.nvr_id = json.optInt("nvr_id");
        this.start_at = json.optString("start_at");
        this.end_at = json.optString("end_at");
        this.meta = json.optString("meta");

        // Date.getTime gives milliseconds since the epoch, not seconds. The value depends on
        // DateHelper parsing start_at, which is "" when the key is missing.
        this.start_at_unix_timestamp = (double) DateHelper.convertUTCStringToDate(this.start_at).getTime();
    }

}
