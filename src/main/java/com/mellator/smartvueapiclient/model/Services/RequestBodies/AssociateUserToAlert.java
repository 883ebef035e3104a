/*
 * Request body tying a user and a notification type id to an alert on an NVR. All four ids are
 * boxed Integers, so any of them may be null.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class AssociateUserToAlert {
    public Integer nvr_id;
    public Integer alert_id;
    public Integer user_id;
    public Integer notification_type_id;

    public AssociateUserToAlert(Integer nvr_id, Integer alert_id, Integer user_id, Integer notification_type_id) {
        this.nvr_id = nvr_id;
        this.alert_id = alert_id;
        this.user_id = user_id;
        this.notification_type_id = notification_type_id;
    }
}
