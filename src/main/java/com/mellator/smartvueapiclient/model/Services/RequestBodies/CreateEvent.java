/*
 * Request body for createEvent, holding a camera id, start and end strings, an event type id and a
 * meta string. Every field is nullable.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

public class CreateEvent {
    public Integer camera_id;
    public String start_at;
    public String end_at;
    public Integer event_type_id;
    public String meta;

    public CreateEvent(Integer camera_id, String start_at, String end_at, Integer event_type_id, String meta) {
        this.camera_id = camera_id;
        this.start_at = start_at;
        this.end_at = end_at;
        this.event_type_id = event_type_id;
        this.meta = meta;
    }
}
