/*
 * Request body sending a refresh_token to the oAuth call.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class OAuth {
    public String refresh_token;

    public OAuth(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
