/*
 * Holds one camera parsed from JSON, plus settings that are fetched later on request. The
 * constructor throws if any identity or capability key is missing, while descriptive and stream
 * fields fall back to defaults. getCameraSettings stores the reply's "message" object and its PTZ
 * preset array on the instance. getOrientation reads FLIP from that stored object, so it reflects
 * settings only after a successful fetch.
 */
package com.mellator.smartvueapiclient.model.Beans;

import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraData {

    final public Integer id;
    final public Integer nvr_id;
    /**
     * Not final, so NVRData can replace it with the NVR's name when the camera shares the NVR's
     * MAC address.
     */
    public String name;
    final public String mac_address;
    final public Integer camera_model_id;
    final public Boolean is_ptz;
    final public Boolean is_zoom;
    final public Boolean is_fragmented_mp4;
    final public Boolean is_hls;
    final public String ip_address;
    final public String model;
    final public String manufacturer;
    final public String nvr_name;
    final public String nvr_mac;
    final public Integer partner_id;
    final public String stream_archive_uri;
    final public String stream_archive_port;
    final public String stream_preview_port;
    final public String stream_preview_protocol;
    final public String stream_preview_uri;
    final public String created_at;
    final public String updated_at;
    final public String deleted_at;
    public List<CameraSettingsData> cameraSettings = new ArrayList<>();
    /**
     * This and ptzPresets stay null until getCameraSettings gets a reply that contains a "message"
     * object.
     */
    public JSONObject cameraSettingsJSON;
    public JSONArray ptzPresets;

    public CameraData(JSONObject json) {

        // Required keys use the throwing getters. Rethrowing as RuntimeException gives callers an
        // unchecked failure instead of a half-built camera, and lets the compiler see every final
        // field assigned on the normal path.
        try {
            this.id = json.getInt("id");
            this.nvr_id = json.getInt("nvr_id");
            this.name = json.getString("name");
            this.mac_address = json.getString("mac_address");
            this.camera_model_id = json.getInt("camera_model_id");
            this.is_ptz = json.getBoolean("is_ptz");
            this.is_zoom = json.getBoolean("is_zoom");
            this.is_fragmented_mp4 = json.getBoolean("is_fragmented_mp4");
            this.is_hls = json.getBoolean("is_hls");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Optional keys: missing text becomes "" and missing numbers become 0.
        this.ip_address = json.optString("ip_address");
        this.model = json.optString("model");
        this.manufacturer = json.optString("manufacturer");
        this.nvr_name = json.optString("nvr_name");
        this.nvr_mac = json.optString("nvr_mac");
        this.partner_id = json.optInt("partner_id");
        this.stream_archive_uri = json.optString("stream_archive_uri");
        this.stream_archive_port = json.optString("stream_archive_port");
        this.stream_preview_port = json.optString("stream_preview_port");
        this.stream_preview_protocol = json.optString("stream_preview_protocol");
        this.stream_preview_uri = json.optString("stream_preview_uri");
        this.created_at = json.optString("created_at");
        this.updated_at = json.optString("updated_at");
        this.deleted_at = json.optString("deleted_at");
    }

    public void getCameraSettings(ApiResponse response){
        WebService.getInstance().getCameraSettings(this.id, new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                cameraSettings.clear();

                try{
                    // If "message" is missing, neither field changes. If only PTZ_PRESETS is
                    // missing, the settings object is replaced but ptzPresets keeps its previous
                    // value. Either way the caller still receives the raw reply below.
                    cameraSettingsJSON = json.getJSONObject("message");
                    ptzPresets = cameraSettingsJSON.getJSONArray("PTZ_PRESETS");
                }catch(JSONException e){
                    e.printStackTrace();
                }

                response.onResponse(json);

            }

            @Override
            public void onFailure(Throwable t) {
                response.onFailure(t);
            }
        });
    }

    /**
     * Returns 0 both before any settings are fetched and when the fetched settings have no FLIP
     * key.
     */
    public Integer getOrientation (){
        if(cameraSettingsJSON != null){
           Integer flip = cameraSettingsJSON.optInt("FLIP");
           if (flip != null) {
               return flip;
           }
        }
        return 0 ;
    }

}
