/*
 * Parses the success string into a list of TiWiTrigger with triggersFromJson for the wrapped
 * callback, and forwards the failure status unchanged; parse errors propagate to whoever called
 * success.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.util.List;

public class TriggersResponseDecorator implements ResponseObject<String> {

    private ResponseObject<List<TiWiTrigger>> response;

    public TriggersResponseDecorator(ResponseObject<List<TiWiTrigger>> response) {
        this.response = response;
    }

    @Override
    public void success(String response) {
        this.response.success(TiWiTrigger.triggersFromJson(response));
    }

    @Override
    public void failed(String status) {
        this.response.failed(status);
    }
}
