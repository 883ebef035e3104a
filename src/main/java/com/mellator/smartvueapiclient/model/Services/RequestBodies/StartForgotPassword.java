/*
 * Request body naming the account email for startForgotPassword.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class StartForgotPassword {
    public String email;

    public StartForgotPassword(String email) {
        this.email = email;
    }
}
