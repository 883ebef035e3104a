/*
 * Request body for updateSubscription, wrapping a map of subscription parameters under the key
 * sub_params.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

import java.util.Map;

public class UpdateSubscriptionMetadata {
    public Map<String, Object> sub_params;

    public UpdateSubscriptionMetadata(Map<String, Object> sub_params) {
        this.sub_params = sub_params;
    }
}
