/*
 * Carries a username and password for the login request; Gson turns the public fields into the
 * JSON keys.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

/**
 * Login body, sent as {"username": ..., "password": ...}.
 */
public class Login {
    public String username;
    public String password;

    public Login(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
