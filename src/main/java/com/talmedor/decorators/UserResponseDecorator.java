/*
 * Builds a TiWiUser from a successful response, stores it in the user container, then passes it to
 * the wrapped callback; failures are forwarded without touching the container.
 */
package com.talmedor.decorators;

import android.util.Log;

import com.talmedor.Constants;
import com.talmedor.models.HasUser;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiUser;

public class UserResponseDecorator implements ResponseObject<String> {

    private ResponseObject<TiWiUser> response;
    private HasUser userContainer;

    public UserResponseDecorator(HasUser userContainer, ResponseObject<TiWiUser> response) {
        this.response = response;
        this.userContainer = userContainer;
    }

    @Override
    public void success(String json) {
        if (Constants.DEBUG) Log.d("UserResponseDecorator", "Override TiwiUser: " + json);

        // The user is built and stored even when the wrapped callback is null, and it is stored
        // before the callback runs, so the callback finds it already set.
        TiWiUser user = new TiWiUser(json);

        if (userContainer != null) {
            userContainer.setUser(user);
        }

        if (this.response != null) {
            this.response.success(user);
        }
    }

    @Override
    public void failed(String response) {
        // A null wrapped callback drops the failure without any other effect.
        if (this.response != null) {
            this.response.failed(response);
        }
    }
}
