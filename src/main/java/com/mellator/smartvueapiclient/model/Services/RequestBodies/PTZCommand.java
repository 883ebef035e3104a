/*
 * Request body for doPTZCameraCommand, holding a camera id, command string, speed and duration.
 */
package com.mellator.smartvueapiclient.model.Services.RequestBodies;

import java.util.Map;

public class PTZCommand {
    public Integer camera_id;
    public String command;
    public Integer speed;
    public Integer duration;
    /**
     * This map is sent as a nested object holding whatever entries the caller puts in it.
     */
    public Map<String, Object> absolute;

    public PTZCommand(Integer camera_id, String command, Integer speed, Integer duration, Map<String, Object> absolute) {
        this.camera_id = camera_id;
        this.command = command;
        this.speed = speed;
        this.duration = duration;
        this.absolute = absolute;
    }
}
