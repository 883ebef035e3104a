/*
 * Request body for createAlert, holding an alert's name, NVR, type id, start and end, url, image
 * flag and days.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class CreateAlert {
    public String name;
    public Integer nvr_id;
    public Integer alert_type_id;
    public String start_at;
    public String end_at;
    public String url;
    /**
     * This is a boxed Boolean, so null is possible alongside true and false.
     */
    public Boolean attach_image;
    /**
     * The days value and the time strings are sent exactly as the caller formats them.
     */
    public String days;

    public CreateAlert(String name, Integer nvr_id, Integer alert_type_id, String start_at, String end_at, String url, Boolean attach_image, String days) {
        this.name = name;
        this.nvr_id = nvr_id;
        this.alert_type_id = alert_type_id;
        this.start_at = start_at;
        this.end_at = end_at;
        this.url = url;
        this.attach_image = attach_image;
        this.days = days;
    }
}
