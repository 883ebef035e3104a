/*
 * Request body shared by createRecordingSchedule and updateRecordingSchedule.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

import java.util.ArrayList;
import java.util.List;

public class CreateRecordingSchedule {
    public  Integer nvr_id;
    public  String name;
    public  Integer schedule_type_id;
    public  String start_at;
    public  String end_at;
    public  String days;
    public List<String> cameras = new ArrayList<>();

    public CreateRecordingSchedule(Integer nvr_id, String name, Integer schedule_type_id, String start_at, String end_at, String days, List<String> cams) {
        this.nvr_id = nvr_id;
        this.name = name;
        this.schedule_type_id = schedule_type_id;
        this.start_at = start_at;
        this.end_at = end_at;
        this.days = days;
        // The empty-list initializer is always overwritten here, so passing null for cams leaves
        // cameras null rather than empty.
        this.cameras = cams;
    }
}
