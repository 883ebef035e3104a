/*
 * Holds one NVR parsed from JSON together with its cameras, skipping cameras marked as deleted.
 * Building an instance also sends an online-status request. isOnline is set later from the reply,
 * so it reads false until then, and stays false if the request fails. After construction,
 * addCameraWithJSON and getCameraWithID manage the camera list by id.
 */
package com.mellator.smartvueapiclient.model.Beans;

import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NVRData {

    final public Integer id;
    final public Integer partner_id;
    final public Integer account_id;
    final public String name;
    final public String created_at;
    final public String updated_at;
    final public String mac_address;
    final public String ip_address;
    final public Integer version_id;
    final public List<CameraData> cameras;

    public String timezoneCode;
    public TimeZone timezone;

    public Boolean isOnline = false;

    public NVRData(JSONObject json) {

        this.cameras = new ArrayList<>();

        // id, partner_id and both timestamps are required. A missing one throws an unchecked
        // exception, and no NVR is built.
        try {
            this.id = json.getInt("id");
            this.partner_id = json.getInt("partner_id");
            this.created_at = json.getString("created_at");
            this.updated_at = json.getString("updated_at");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        this.account_id     = json.optInt("account_id");
        this.name           = json.optString("name");
        this.mac_address    = json.optString("mac_address");
        this.ip_address     = json.optString("ip_address");
        this.version_id     = json.optInt("version_id");

        // Try to get camera list
        try {
            // A missing or malformed "cameras" array leaves the list empty, or holding the cameras
            // parsed before the error. A camera missing a required key throws a RuntimeException
            // from CameraData, which this catch does not stop.
            JSONArray cameraArray = json.getJSONArray("cameras");
            for (int i = 0; i < cameraArray.length(); i++) {
                JSONObject item = cameraArray.getJSONObject(i);
                CameraData camera = new CameraData(item);

                // Check if camera is deleted, if so don't add it!
                if(camera.deleted_at == null || camera.deleted_at.equals("null")){
                    cameras.add(camera);
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
            // Suppress exception
        }

        // Check Nvr status
        WebService.getInstance().isNVROnline(this.id, new ApiResponse(){

            @Override
            public void onResponse(JSONObject json) {
                try {
                    // Boolean.valueOf returns true only for "true" in any letter case; any other
                    // text sets false.
                    isOnline = Boolean.valueOf(json.getJSONObject("message").getString("online"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                t.printStackTrace();
            }
        });

    }

    public void addCameraWithJSON(JSONObject json){
        CameraData camera = new CameraData(json);

        // A camera whose id is already listed is ignored, and the listed one stays unchanged.
        CameraData cameraToCheck = getCameraWithID(camera.id);
        if(cameraToCheck == null) {

            this.cameras.add(camera);

            // Exact, case-sensitive comparison. mac_address comes from optString, so it is "" when
            // the NVR JSON lacked it.
            if(this.mac_address.compareTo(camera.mac_address) == 0){
                // Camera shares the NVR's MAC address - give it the NVR's name
                camera.name = this.name;
            }

        }
    }

    public CameraData getCameraWithID(Integer id){

        for(CameraData camera : cameras){
            // Unboxes both ids so values are compared; id must be non-null.
            if(camera.id.intValue() == id.intValue()){
                return camera;
            }
        }

        return null;
    }

}
