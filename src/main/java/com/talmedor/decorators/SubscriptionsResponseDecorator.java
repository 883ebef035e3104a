/*
 * The list form of the subscription adapter: success JSON becomes a list through
 * subscriptionsFromJson before it reaches the wrapped callback, and failures are forwarded as they
 * are; neither path checks the wrapped callback for null.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiSubscription;

import java.util.List;

public class SubscriptionsResponseDecorator implements ResponseObject<String> {

    private ResponseObject<List<TiWiSubscription>> subscriptionResponse;

    public SubscriptionsResponseDecorator(ResponseObject<List<TiWiSubscription>> subscriptionResponse) {
        this.subscriptionResponse = subscriptionResponse;
    }

    @Override
    public void success(String json) {
        subscriptionResponse.success(TiWiSubscription.subscriptionsFromJson(json));
    }

    @Override
    public void failed(String message) {
        subscriptionResponse.failed(message);
    }
}
