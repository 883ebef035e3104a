/*
 * Request body registering a device by its udid, together with its firebase_token and the id of
 * its user.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class CreateDevice {
    public String udid;
    public String firebase_token;
    public Integer user_id;

    public CreateDevice(String udid, String firebase_token, Integer user_id) {
        this.udid = udid;
        this.firebase_token = firebase_token;
        this.user_id = user_id;
    }
}
