/*
 * Request body holding the new password string for changePassword.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class ChangePassword {
    public String password;
    public ChangePassword(String password) {
        this.password = password;
    }
}
