/*
 * Parses one camera setting, taking its value from the "selectedValue" string nested in the
 * "value" object. If any of these keys is missing, the constructor throws an unchecked exception
 * that wraps the JSON error.
 */
package com.mellator.smartvueapiclient.model.Beans;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSettingsData {

    final public Integer id;
    final public Integer camera_id;
    final public String name;
    final public String value;

    public CameraSettingsData(JSONObject json) {

        try {
            this.id = json.getInt("id");
            this.camera_id = json.getInt("camera_id");
            this.name      = json.getString("name");
            this.value     = json.getJSONObject("value").getString("selectedValue");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
