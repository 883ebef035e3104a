/*
 * Request body carrying the new NVR name for changeNVRName.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class ChangeNVRName {
    public String name;
    public ChangeNVRName(String name) {
        this.name = name;
    }
}
