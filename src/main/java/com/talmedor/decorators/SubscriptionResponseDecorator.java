/*
 * Parses a single subscription from the success JSON with subscriptionFromJson and passes it on,
 * and failure messages go through untouched; neither method checks the wrapped callback for null.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiSubscription;

public class SubscriptionResponseDecorator implements ResponseObject<String> {

    private ResponseObject<TiWiSubscription> responseObject;

    public SubscriptionResponseDecorator(ResponseObject<TiWiSubscription> responseObject) {
        this.responseObject = responseObject;
    }

    @Override
    public void success(String json) {
        responseObject.success(TiWiSubscription.subscriptionFromJson(json));
    }

    @Override
    public void failed(String message) {
        responseObject.failed(message);
    }
}
