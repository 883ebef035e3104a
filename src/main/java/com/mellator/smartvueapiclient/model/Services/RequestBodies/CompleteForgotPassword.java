/*
 * Request body pairing the account email with the reset code for completeForgotPassword.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class CompleteForgotPassword {
    public String email;
    public String code;

    public CompleteForgotPassword(String email, String code) {
        this.email = email;
        this.code = code;
    }
}
