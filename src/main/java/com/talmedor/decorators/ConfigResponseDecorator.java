/*
 * Adapts a raw string callback to one that expects a TiWiConfig: a success string is parsed with
 * TiWiConfig.fromJson and handed on, and a failure status passes through unchanged.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiConfig;

public class ConfigResponseDecorator implements ResponseObject<String> {

    private ResponseObject<TiWiConfig> response;

    public ConfigResponseDecorator(ResponseObject<TiWiConfig> response) {
        this.response = response;
    }

    @Override
    public void success(String response) {
        this.response.success(TiWiConfig.fromJson(response));
    }

    @Override
    public void failed(String status) {
        this.response.failed(status);
    }
}
