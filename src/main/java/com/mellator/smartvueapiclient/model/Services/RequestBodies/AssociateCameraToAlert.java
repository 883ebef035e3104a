/*
 * Request body linking one camera to an alert on an NVR; its snake_case field names serve as the
 * body's keys.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class AssociateCameraToAlert {
    public Integer nvr_id;
    public Integer alert_id;
    public Integer camera_id;

    public AssociateCameraToAlert(Integer nvr_id, Integer alert_id, Integer camera_id) {
        this.nvr_id = nvr_id;
        this.alert_id = alert_id;
        this.camera_id = camera_id;
    }
}
