package com.mellator.smartvueapiclient.model.Beans;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A view: a named group of cameras. A null json gives an unnamed view with no id, which the
 * caller names (the virtual "All Cloud Cameras" view).
 */
public class ViewData {

    public Integer id;
    public String name;
    public List<CameraData> cameras = new ArrayList<>();

    public ViewData(JSONObject json) {
        if (json != null) {
            this.id = json.optInt("id");
            this.name = json.optString("name");
        } else {
            this.name = "";
        }
    }

    /**
     * Adds the camera only if its id is not already present. A camera missing required fields
     * throws a RuntimeException.
     */
    public void addCameraWithJSON(JSONObject json) {
        CameraData camera = new CameraData(json);
        for (CameraData c : cameras) {
            if (c.id.intValue() == camera.id.intValue()) {
                return;
            }
        }
        cameras.add(camera);
    }
}
