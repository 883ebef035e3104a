package com.mellator.smartvueapiclient.model.Services.RequestBodies;

/**
 * New account body, sent as {"first_name", "last_name", "email", "password"}, the keys users
 * come back with.
 */
public class RegisterUser {
    public String first_name;
    public String last_name;
    public String email;
    public String password;

    public RegisterUser(String first_name, String last_name, String email, String password) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.password = password;
    }
}
