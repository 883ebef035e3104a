package com.mellator.smartvueapiclient.model.Beans;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Stripe subscription. status and id are empty strings when missing; metadata is never null,
 * and a key that is absent or JSON null is left out of it; plan is null without a plan object.
 */
public class StripeSubscriptionData {

    final public String id;
    final public String status;
    final public Integer current_period_end;
    final public Map<String, String> metadata = new HashMap<>();
    final public StripePlanData plan;

    public StripeSubscriptionData(JSONObject json) {
        this.id = json.optString("id");
        this.status = json.optString("status");
        this.current_period_end = json.optInt("current_period_end");

        JSONObject meta = json.optJSONObject("metadata");
        if (meta != null) {
            Iterator<String> keys = meta.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!meta.isNull(key)) {
                    metadata.put(key, meta.optString(key));
                }
            }
        }

        JSONObject planJson = json.optJSONObject("plan");
        this.plan = planJson != null ? new StripePlanData(planJson) : null;
    }
}
