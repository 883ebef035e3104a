/*
 * Models an NVR recording schedule and runs the steps that turn on cloud recording for a camera
 * from a subscription plan. checkRecordingSchedule fetches the NVR's schedules. Then
 * createRecordingSchedule or updateRecordingSchedule writes a full-day, every-day schedule of the
 * plan's recording type that covers the camera. Both then hand off to updateCloudDrive. The caller
 * gets onResponse only from that last step, with the settings reply, and onFailure from whichever
 * step fails first, after which no later step runs.
 */
package com.mellator.smartvueapiclient.model.Beans;

import android.util.Log;

import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingScheduleData {

    public Integer id, nvr_id, schedule_type_id;
    public String name, start_at, end_at, days;
    /**
     * MAC addresses of the cameras the schedule covers.
     */
    public List<String> cameras = new ArrayList<>();

    public RecordingScheduleData(JSONObject json){
        this.id = json.optInt("id");
        this.nvr_id = json.optInt("nvr_id");
        this.name = json.optString("name");
        this.schedule_type_id = json.optInt("schedule_type_id");
        this.start_at = json.optString("start_at");
        this.end_at = json.optString("end_at");
        this.days = json.optString("days");

        // optJSONArray gives null for a missing or non-array key, which leaves the list empty. An
        // element that fails to read is skipped, and the rest are kept.
        JSONArray camerasArray = json.optJSONArray("cameras");
        if(camerasArray != null){
            for(int i = 0 ; i < camerasArray.length() ; i ++){
                try {
                    cameras.add(camerasArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Suppress exception
                }
            }
        }
    }

    /**
     * Overwrites the NVR, name, type, hours and days, leaves id as it was, and appends the
     * camera's MAC without checking for duplicates. planData.metadata must be non-null, and
     * StripePlanData leaves it null when the plan had no metadata object.
     */
    public void setupWithStripePlan(StripePlanData planData, CameraData activeCamera){

        this.nvr_id = activeCamera.nvr_id;
        this.name = planData.name;

        this.schedule_type_id = planData.metadata.recording_type;
        this.setFullDay();
        this.setAllDays();
        this.cameras.add(activeCamera.mac_address);

    }

    public void setFullDay(){
        // Ending one second before midnight covers the whole day.
        this.start_at = "00:00:00";
        this.end_at   = "23:59:59";
    }

    public void setAllDays(){
        // Seven '1' characters, all flags set.
        this.days = "1111111";
    }

    /**
     * Creates a schedule when the NVR has none; otherwise overwrites only the first one returned.
     * Either path then writes the CLOUD_DRIVE setting. A reply without a "message" array is
     * reported through onFailure.
     */
    public static void checkRecordingSchedule(final StripePlanData planData, final CameraData activeCamera, final ApiResponse response){
        // Check to see if we have a recording schedule for the nvr now ...
        WebService.getInstance().getRecordingSchedules(activeCamera.nvr_id, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try{
                    JSONArray schedulesArray = json.getJSONArray("message");
                    if(schedulesArray.length() == 0){
                        // A new schedule is created only when the NVR has none at all.
                        createRecordingSchedule(planData, activeCamera, response);
                    }else{

                        final RecordingScheduleData schedule = new RecordingScheduleData(schedulesArray.getJSONObject(0));
                        updateRecordingSchedule(schedule, planData, activeCamera, response);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                    response.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                response.onFailure(t);
                // Logged after the caller has already been told of the failure.
                Log.d("Error", "failed to get recording schedules: " + t.getMessage());
            }
        });
    }

    public static void createRecordingSchedule(final StripePlanData planData, final CameraData activeCamera, final ApiResponse response){

        // Create default full day, every day - recording for cloud ...
        RecordingScheduleData schedule = new RecordingScheduleData(new JSONObject());
        schedule.setupWithStripePlan(planData, activeCamera);

        WebService.getInstance().createRecordingSchedule(activeCamera.nvr_id, schedule, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                // Success now update cloud drive camera settings
                updateCloudDrive(planData, activeCamera, response);
            }

            @Override
            public void onFailure(Throwable t) {
                response.onFailure(t);
                Log.d("Error", "failed to get create schedule: " + t.getMessage());
            }
        });
    }

    /**
     * The schedule keeps its server id, and the camera's MAC is appended to its existing camera
     * list unless already listed there.
     */
    public static void updateRecordingSchedule(final RecordingScheduleData schedule, final StripePlanData planData, final CameraData activeCamera, final ApiResponse response){

        // List.remove(Object) drops only the first matching entry. setupWithStripePlan then
        // re-adds the MAC at the end of the list.
        schedule.cameras.remove(activeCamera.mac_address);
        schedule.setupWithStripePlan(planData, activeCamera);

        WebService.getInstance().updateRecordingSchedule(activeCamera.nvr_id, schedule, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                // Success now update cloud drive camera settings
                updateCloudDrive(planData, activeCamera, response);
            }

            @Override
            public void onFailure(Throwable t) {
                response.onFailure(t);
                Log.d("Error", "failed to get update schedule: " + t.getMessage());
            }
        });
    }

    public static void updateCloudDrive(StripePlanData planData, CameraData activeCamera, final ApiResponse response){

        // Raw Map types let the values mix an Integer and a nested map. Example: unit "days",
        // length 30 and bit_rate 512 give {"days": 30, "bandwidth": {"value": 512, "units":
        // "KBPS"}}.
        Map cloudDrive = new HashMap<>();
        cloudDrive.put(planData.metadata.recording_unit, planData.metadata.recording_length);

        Map bandwith = new HashMap<>();
        bandwith.put("value", planData.metadata.bit_rate);
        bandwith.put("units", "KBPS");
        cloudDrive.put("bandwidth", bandwith);

        // The setting is written for the camera's own id, not for the NVR that holds the schedule.
        WebService.getInstance().createOrUpdateCameraSettings(activeCamera.id, "CLOUD_DRIVE", cloudDrive, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                response.onResponse(json);
                Log.d("Success", "created camera setting");
            }

            @Override
            public void onFailure(Throwable t) {
                response.onFailure(t);
                Log.d("Error", "failed to created camera setting");
            }
        });
    }

}
