/*
 * Holds a plan's recording options: recording type, length and its unit, bit rate and audio flag.
 * Missing keys give 0, "" or false.
 */
package com.mellator.smartvueapiclient.model.Beans;

import org.json.JSONObject;

public class StripePlanMetadata {

    final public Integer recording_type;
    final public Integer recording_length;
    final public String recording_unit;
    final public Integer bit_rate;
    final public Boolean audio;

    public StripePlanMetadata(JSONObject json) {
        this.recording_type = json.optInt("recording_type");
        this.recording_length = json.optInt("recording_length");
        this.recording_unit = json.optString("recording_unit");
        this.bit_rate = json.optInt("bit_rate");
        this.audio = json.optBoolean("audio");
    }

}
