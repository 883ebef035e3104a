/*
 * Parses a subscription plan from JSON, with 0 or "" for missing scalar fields. The "metadata"
 * object is kept twice, as a typed StripePlanMetadata and as the raw JSONObject. Both stay null
 * when the key is missing or is not an object, so code that reads them, such as
 * RecordingScheduleData.setupWithStripePlan, must allow for null.
 */
package com.mellator.smartvueapiclient.model.Beans;

import org.json.JSONException;
import org.json.JSONObject;

public class StripePlanData {

    final public String id;
    final public String name;
    final public  String currency;
    final public  String interval;
    final public Integer amount;
    final public Integer created;
    final public Integer interval_count;
    final public Integer trial_period_days;
    public StripePlanMetadata metadata;
    public JSONObject metadataRaw;
    public StripePlanData(JSONObject json) {
        this.id = json.optString("id");
        this.name = json.optString("name");
        this.amount = json.optInt("amount");
        this.created = json.optInt("created");
        this.currency = json.optString("currency");
        this.interval = json.optString("interval");
        this.interval_count = json.optInt("interval_count");
        this.trial_period_days = json.optInt("trial_period_days");

        this.metadata = null;
        try {
            this.metadata = new StripePlanMetadata(json.getJSONObject("metadata"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.metadataRaw = null;
        try {
            this.metadataRaw = json.getJSONObject("metadata");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
