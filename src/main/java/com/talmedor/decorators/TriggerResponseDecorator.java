/*
 * Adapts a string callback to a TiWiTrigger callback, parsing with triggerFromJson on success and
 * forwarding failures unchanged.
 */
package com.talmedor.decorators;

import android.util.Log;

import com.talmedor.Constants;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

public class TriggerResponseDecorator implements ResponseObject<String> {

    public static final String TAG = "TiwiTrigger";

    private ResponseObject<TiWiTrigger> response;

    public TriggerResponseDecorator(ResponseObject<TiWiTrigger> response) {
        // Logs the construction only when Constants.DEBUG is set.
        if (Constants.DEBUG) Log.d(TAG, "TriggerResponseDecorator()");
        this.response = response;
    }

    @Override
    public void success(String triggerJson) {
        // With a null wrapped callback both methods do nothing, and the JSON is not parsed at all.
        if (response != null) {
            this.response.success(TiWiTrigger.triggerFromJson(triggerJson));
        }
    }

    @Override
    public void failed(String status) {
        if (response != null) {
            this.response.failed(status);
        }
    }
}
