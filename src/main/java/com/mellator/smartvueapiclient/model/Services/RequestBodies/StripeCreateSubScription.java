/*
 * Request body for createSubscription, holding a customer id plus an open map of subscription
 * parameters sent as a nested object.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

import java.util.Map;

public class StripeCreateSubScription {

    public String customer_id;
    public Map<String, Object> sub_params;

    public StripeCreateSubScription(String customer_id, Map<String, Object> sub_params) {
        this.customer_id = customer_id;
        this.sub_params = sub_params;
    }
}
