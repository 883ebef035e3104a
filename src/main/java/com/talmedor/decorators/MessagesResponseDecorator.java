/*
 * Converts a success string into a list of TiWiMessage with messagesFromJson for the wrapped
 * callback, and forwards failure messages unchanged; anything the parser throws reaches whoever
 * called success.
 */
package com.talmedor.decorators;

import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiMessage;

import java.util.List;

public class MessagesResponseDecorator implements ResponseObject<String> {

    private ResponseObject<List<TiWiMessage>> response;

    public MessagesResponseDecorator(ResponseObject<List<TiWiMessage>> response) {
        this.response = response;
    }

    @Override
    public void success(String response) {
        this.response.success(TiWiMessage.messagesFromJson(response));
    }

    @Override
    public void failed(String status) {
        this.response.failed(status);
    }
}
