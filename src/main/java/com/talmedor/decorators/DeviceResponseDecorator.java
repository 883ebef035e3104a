/*
 * Adapts a string callback to a TiWiDevice callback: success text is parsed with deviceFromJson,
 * and failures pass through unchanged.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;

public class DeviceResponseDecorator implements ResponseObject<String> {

    private ResponseObject<TiWiDevice> response;

    public DeviceResponseDecorator(ResponseObject<TiWiDevice> response) {
        this.response = response;
    }


    @Override
    public void success(String response) {
        // A NullPointerException from parsing or from the wrapped success call becomes a failed
        // call carrying its message, which may be null.
        try {
            this.response.success(TiWiDevice.deviceFromJson(response));
        } catch (NullPointerException e) {
            this.response.failed(e.getLocalizedMessage());
        }
    }

    @Override
    public void failed(String status) {
        this.response.failed(status);
    }
}
