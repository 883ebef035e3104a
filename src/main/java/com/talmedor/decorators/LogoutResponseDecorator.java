/*
 * Wraps a logout callback so that a successful response also clears the user held by the
 * container.
 */
package com.talmedor.decorators;

import com.talmedor.models.HasUser;
import com.talmedor.models.ResponseObject;

public class LogoutResponseDecorator implements ResponseObject<String> {

    private ResponseObject<String> response;
    private HasUser userContainer;

    public LogoutResponseDecorator(HasUser userContainer, ResponseObject<String> response) {
        this.response = response;
        this.userContainer = userContainer;
    }

    @Override
    public void success(String json) {
        // The user is cleared before the wrapped callback runs, so the callback already sees no
        // user; a failure leaves the user in place, and a null container is skipped.
        if (userContainer != null) {
            userContainer.setUser(null);
        }

        this.response.success(json);
    }

    @Override
    public void failed(String response) {
        this.response.failed(response);
    }
}
