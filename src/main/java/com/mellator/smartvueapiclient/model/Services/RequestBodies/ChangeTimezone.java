/*
 * Request body holding the new zone under the key time_zone.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class ChangeTimezone {
    public String time_zone;
    public ChangeTimezone(String time_zone) {
        this.time_zone = time_zone;
    }
}
