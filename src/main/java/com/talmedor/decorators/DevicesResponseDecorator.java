/*
 * Turns a successful string into a list of TiWiDevice through devicesFromJson before calling the
 * wrapped callback, and forwards failure text as is; anything the parser throws reaches whoever
 * called success.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiDevice;

import java.util.List;

public class DevicesResponseDecorator implements ResponseObject<String> {

    private ResponseObject<List<TiWiDevice>> response;

    public DevicesResponseDecorator(ResponseObject<List<TiWiDevice>> response) {
        this.response = response;
    }

    @Override
    public void success(String blob) {
        this.response.success(TiWiDevice.devicesFromJson(blob));
    }

    @Override
    public void failed(String response) {
        this.response.failed(response);
    }
}
