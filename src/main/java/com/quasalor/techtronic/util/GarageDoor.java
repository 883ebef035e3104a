/*
 * Models one garage door controller built from a JSON device record, and turns its parsed state
 * into drawable resources and status text for display. The constructor first sets defaults, then
 * reads "metaData" (name, sensor range, last-seen time), then walks "attributes", where keys
 * containing an underscore are sent by prefix either into door and light fields or into Module
 * objects, and last reads the device type. The image and text getters all read those shared
 * fields, and treat the controller as not connected once lastSeenByServer is more than 900000 ms
 * (15 minutes) old. Triggers added through addTrigger supply the timestamps shown by
 * getDoorStateDetailsText.
 */
package com.quasalor.techtronic.util;

import android.content.Context;
import android.util.Log;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.modules.BackupChargerModule;
import com.quasalor.techtronic.modules.BluetoothSpeakerModule;
import com.quasalor.techtronic.modules.CameraModule;
import com.quasalor.techtronic.modules.EnvironmentalSensorModule;
import com.quasalor.techtronic.modules.ExtensionCordModule;
import com.quasalor.techtronic.modules.FanModule;
import com.quasalor.techtronic.modules.InflatorModule;
import com.quasalor.techtronic.modules.Module;
import com.quasalor.techtronic.modules.ParkAssistModule;
import com.talmedor.Constants;
import com.talmedor.models.TiWiTrigger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageDoor implements Serializable {

    /**
     * Attribute key prefixes. Each keeps its trailing underscore because addModuleFromObject cuts
     * a key such as "fan_2" down to "fan_" and switches on that exact text; MASTER_UNIT has no
     * underscore and is matched as a whole key in setModuleList.
     */
    private final static String PARK_ASSIST = "parkAssistLaser_";
    private final static String MASTER_UNIT = "masterUnit";
    public final static String EXTENSION_CORD = "extCord_";
    private final static String GARAGE_LIGHT = "garageLight_";
    private final static String GARAGE_DOOR = "garageDoor_";
    private final static String BACKUP_CHARGER = "backupCharger_";
    private final static String ENVIRONMENTAL_SENSOR = "environmentalSensor_";
    public final static String CAMERA = "camera_";
    private final static String FAN = "fan_";
    private final static String BLUETOOTH_SPEAKER = "btSpeaker_";
    private final static String INFLATOR = "inflator_";

    private String varName;
    private String deviceType;
    private String friendlyName;
    private String firmwareVersion;
    /**
     * A value of 1 selects the closing-error text and image, 2 selects the lockout ones, and the
     * default 0 selects neither.
     */
    private int opMode;
    /**
     * The text and image methods read 0 as closed, 1 as open, 2 as closing and 3 as opening; the
     * default -1 matches none of these and gives the not-connected text.
     */
    private int doorState;
    private int doorPosition;
    /**
     * Position treated as fully open; the default 54 holds unless a door attribute supplies
     * maxDoorPosition.
     */
    private int maxDoorPosition;
    /**
     * The later of the two door trigger times, recomputed on each getDoorStateDetailsText call; 0
     * means neither trigger is present.
     */
    private long doorStateSetTime;
    private int presetPosition;
    private int lightTimer;
    private boolean vacationMode;
    private boolean lightState;

    private int doorPort;
    private int doorModuleId;
    private int lightPort;
    private int lightModuleId;

    /**
     * Range used only by the GD126/GD201 image scale; the defaults 0 and 100 hold unless metaData
     * supplies minPosition or maxPosition.
     */
    private int sensorMin;
    private int sensorMax;

    private boolean sensorFlagState;

    /**
     * Milliseconds compared with System.currentTimeMillis(); the default 0 makes every staleness
     * check report not connected until metaData or setLastSeenTime supplies a time.
     */
    private long lastSeenByServer;

    /**
     * One entry per accessory attribute; door and light attributes fill fields instead of adding
     * entries.
     */
    private ArrayList<Module> moduleList;
    /**
     * Keyed by trigger identifier, so adding a trigger whose identifier is already present
     * replaces the earlier one.
     */
    private HashMap<String, TiWiTrigger> triggerMap;

    /**
     * Compared against deviceType; TYPE_126 and TYPE_201 switch getDoorPositionImageResource to
     * the sensor-range scale.
     */
    public static final String TYPE_125 = "GD125";
    public static final String TYPE_126 = "GD126";
    public static final String TYPE_200 = "GD200";
    public static final String TYPE_201 = "GD201";

    /**
     * Defaults are set before any parsing so every value the JSON lacks keeps them. Each parse
     * step catches its own errors, so a malformed record still yields an object, possibly with a
     * null deviceType and an empty module list.
     */
    public GarageDoor(String id, String json) {
        sensorMin = 0;
        sensorMax = 100;
        varName = id;
        friendlyName = "Garage Door";
        opMode = 0;
        vacationMode = false;
        doorState = -1;
        doorStateSetTime = 0;
        lastSeenByServer = 0;
        maxDoorPosition = 54;
        presetPosition = 0;
        lightState = false;
        firmwareVersion = "";
        moduleList = new ArrayList<>();
        triggerMap = new HashMap<>();
        sensorFlagState = false;
        setMetaDataFromJson(json);
        setAttributesWithClientResponse(json);
        setDeviceType(json);

        if (Constants.DEBUG)
            Log.d("GarageDoor", "DoorState: " + doorState + ", DoorPosition: " + doorPosition + ", DeviceType: " + deviceType);
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getVarName() {
        return varName;
    }

    public int getDoorState() {
        return doorState;
    }

    public void setDoorState(int doorState) {
        this.doorState = doorState;
    }

    public void setSensorFlagState(boolean sensorState) {
        sensorFlagState = sensorState;
    }

    /**
     * A missing trigger counts as 0, so with neither present the result is 0. Example: a close at
     * 5000 and an open at 3000 give 5000.
     */
    private void updateDoorStateSetTime() {
        long closedStateTime = getTriggerMap().containsKey("GDO.DoorCloses") ? getTriggerMap().get("GDO.DoorCloses").getLastTriggered() : 0;
        long openStateTime = getTriggerMap().containsKey("GDO.DoorOpens") ? getTriggerMap().get("GDO.DoorOpens").getLastTriggered() : 0;
        doorStateSetTime = (closedStateTime > openStateTime) ? closedStateTime : openStateTime;
    }

    public int getDoorPort() {
        return doorPort;
    }

    public int getDoorModuleId() {
        return doorModuleId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setMaxDoorPosition(int maxDoorPosition) {
        this.maxDoorPosition = maxDoorPosition;
    }

    public boolean isVacationMode() {
        return vacationMode;
    }

    public void setVacationMode(boolean vacationMode) {
        this.vacationMode = vacationMode;
    }

    public int getPresetPosition() {
        return presetPosition;
    }

    public void setPresetPosition(int presetPosition) {
        this.presetPosition = presetPosition;
    }

    public void setDoorPosition(int doorPosition) {
        this.doorPosition = doorPosition;
    }

    public boolean getLightState() {
        return lightState;
    }

    public int getOpMode() {
        return opMode;
    }

    public void setLightState(boolean lightState) {
        this.lightState = lightState;
    }

    public int getLightPort() {
        return lightPort;
    }

    public int getLightModuleId() {
        return lightModuleId;
    }

    public void setOpMode(int opMode) {
        this.opMode = opMode;
    }

    public int getLightTimer() {
        return lightTimer;
    }

    public void setLightTimer(int lightTimer) {
        this.lightTimer = lightTimer;
    }

    public void setLastSeenTime(long lastSeen) {
        lastSeenByServer = lastSeen;
    }

    /**
     * Order of checks: GD126 or GD201 with a positive sensorMax use the range scale and skip
     * vacation, error and lockout; otherwise vacation, then open with the sensor flag, then a
     * moving door, then opMode, then the stationary position.
     */
    public int getDoorPositionImageResource() {
        if ((sensorMax > 0) && (TYPE_126.equals(getType()) || (TYPE_201.equals(getType())))) {
            return getNewModelDoorPositionImageResource();
        }
        if (vacationMode)
            return R.drawable.vacation_mode_door;
        else if (sensorFlagState && (doorState == 1))
            return R.drawable.door_error;
        else if (doorState == 2 || doorState == 3) {    // Door opening or closing
            // A moving door still shows not connected when the last server contact is older than
            // 15 minutes.
            if (System.currentTimeMillis() - lastSeenByServer > 900000)
                return R.drawable.door_not_connected;

            // Integer division sets the steps: with the default max 54, 54 / 5 is 10, so door_05
            // from 54, door_04 from 40, door_03 from 30, door_02 from 1, and door_01 at 0 or
            // below.
            if (doorPosition >= maxDoorPosition)
                return R.drawable.door_05;
            else if (doorPosition >= (maxDoorPosition / 5) * 4)
                return R.drawable.door_04;
            else if (doorPosition >= (maxDoorPosition / 5) * 3)
                return R.drawable.door_03;
            else if (doorPosition >= 1)
                return R.drawable.door_02;
            else
                return R.drawable.door_01;
        }
        else if (opMode == 1)
            return R.drawable.door_error;
        else if (opMode == 2)
            return R.drawable.door_locked;
        else {
            // For a stationary door, staleness is checked only after vacation, the sensor flag and
            // opMode have had their turn.
            if (System.currentTimeMillis() - lastSeenByServer > 900000)
                return R.drawable.door_not_connected;

            // Same thresholds as the moving case, except door_02 also needs doorState 1, so a
            // closed door reporting position 5 still shows door_01.
            if (doorPosition >= maxDoorPosition)
                return R.drawable.door_05;
            else if (doorPosition >= (maxDoorPosition / 5) * 4)
                return R.drawable.door_04;
            else if (doorPosition >= (maxDoorPosition / 5) * 3)
                return R.drawable.door_03;
            else if (doorPosition >= 1 && doorState == 1)
                return R.drawable.door_02;
            else
                return R.drawable.door_01;
        }
    }

    /**
     * Thresholds follow the sensor range: with sensorMin 0 and sensorMax 100 the steps are door_05
     * from 97, door_04 from 80, door_03 from 60, door_02 from 3, and door_01 below 3. Staleness is
     * checked first and overrides every position.
     */
    private int getNewModelDoorPositionImageResource() {
        if (System.currentTimeMillis() - lastSeenByServer > 900000)
            return R.drawable.door_not_connected;

        if (doorPosition >= (sensorMax - 3))
            return R.drawable.door_05;
        else if (doorPosition >= (sensorMax / 5) * 4)
            return R.drawable.door_04;
        else if (doorPosition >= (sensorMax / 5) * 3)
            return R.drawable.door_03;
        else if (doorPosition >= sensorMin + 3)
            return R.drawable.door_02;
        else
            return R.drawable.door_01;
    }

    public int getLightStateImageResource() {
        if (lightState)
            return R.drawable.gdo_buttons_light_on;
        else
            return R.drawable.gdo_buttons_light_off;
    }

    /**
     * Needs both state 1 and a position at or past maxDoorPosition; a door in state 2 or 3 at full
     * position gives false.
     */
    public boolean getDoorFullyOpen() {
        return (doorState == 1 && doorPosition >= maxDoorPosition);
    }

    /**
     * Checks in order: vacation, open with the sensor flag (partially open below maxDoorPosition),
     * closing, opening, opMode 1, opMode 2, open, closed, and otherwise not connected. Every
     * result except vacation, error and lockout is prefixed with friendlyName and a space.
     */
    public String getDoorStateTextResource(Context context) {
        if (vacationMode)
            return context.getString(R.string.activity_settings_gdo_vacation_mode);
        else if (doorState == 1 && sensorFlagState)
            if (doorPosition < maxDoorPosition)
                return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_partially_open_obstructed));
            else
                return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_open_obstructed));
        else if (doorState == 2)
            return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_closing));
        else if (doorState == 3)
            return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_opening));
        else if (opMode == 1)
            return context.getString(R.string.activity_home_error_closing);
        else if (opMode == 2)
            return context.getString(R.string.activity_home_lockout_mode);
        else if (doorState == 1)
            if (doorPosition < maxDoorPosition)
                return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_partially_open));
            else
                return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_open));
        else if (doorState == 0)
            return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_is_closed));
        else
            return friendlyName.concat(" ").concat(context.getString(R.string.activity_home_not_connected));
    }

    /**
     * Recomputes doorStateSetTime from the trigger map each call, so triggers must be added first
     * to appear. A stale connection takes precedence over any time, and no trigger time gives an
     * empty string.
     */
    public String getDoorStateDetailsText(Context context){
        updateDoorStateSetTime();

        if (System.currentTimeMillis() - lastSeenByServer > 900000)
            return context.getString(R.string.activity_home_not_connected);
        else if (doorStateSetTime == 0)
            return "";

        // A new formatter is built per call and set to the device's default zone; format() accepts
        // the long, boxed as a Number, as milliseconds since the epoch.
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a, MMM dd");
        formatter.setTimeZone(TimeZone.getDefault());
        String dateFormatted = formatter.format(doorStateSetTime);

        Log.e("TIME STRING", "TIME: " + dateFormatted);

        return context.getString(R.string.activity_home_since) + " " + dateFormatted;
    }

    /**
     * Every metaData field is optional, and minPosition and maxPosition are accepted as numbers or
     * numeric strings. A missing "sys" object throws only after name and range are set, and the
     * broad catch keeps those values while leaving lastSeenByServer unchanged; a non-numeric
     * string stops parsing at that field the same way.
     */
    private void setMetaDataFromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("metaData")) {
                if (obj.getJSONObject("metaData").has("name"))
                    friendlyName = obj.getJSONObject("metaData").getString("name");
                if (obj.getJSONObject("metaData").has("minPosition"))
                    if (obj.getJSONObject("metaData").get("minPosition") instanceof String)
                        sensorMin = Integer.parseInt(obj.getJSONObject("metaData").getString("minPosition"));
                    else
                        sensorMin = obj.getJSONObject("metaData").getInt("minPosition");
                if (obj.getJSONObject("metaData").has("maxPosition"))
                    if (obj.getJSONObject("metaData").get("maxPosition") instanceof String)
                        sensorMax = Integer.parseInt(obj.getJSONObject("metaData").getString("maxPosition"));
                    else
                        sensorMax = obj.getJSONObject("metaData").getInt("maxPosition");
                if (obj.getJSONObject("metaData").getJSONObject("sys").has("lastSeen"))
                    lastSeenByServer = obj.getJSONObject("metaData").getJSONObject("sys").getLong("lastSeen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invalid JSON or a missing "attributes" object leaves the module list empty and the door and
     * light fields at their defaults.
     */
    private void setAttributesWithClientResponse(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject attributeMap = jsonObj.getJSONObject("attributes");

            setModuleList(attributeMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list first so a repeat call replaces entries rather than appending. Each key is
     * parsed in its own try, so one malformed entry skips only that key.
     */
    private void setModuleList(JSONObject attributeMap) {
        moduleList.clear();

        Iterator<String> jsonMap = attributeMap.keys();
        while (jsonMap.hasNext()) {
            String key = jsonMap.next();

            // The master unit key has no underscore, so after its firmware version is read here
            // the check below skips it.
            if (key.equals(MASTER_UNIT)) {
                try {
                    getMastUnitValues(attributeMap.getJSONObject(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!key.contains("_"))
                continue;

            try {
                addModuleFromObject(key, attributeMap.getJSONObject(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearTriggerList() {
        triggerMap.clear();
    }

    public void addTrigger(TiWiTrigger trigger) {
        triggerMap.put(trigger.getIdentifier(), trigger);
    }

    public HashMap<String, TiWiTrigger> getTriggerMap() {
        return triggerMap;
    }

    /**
     * The prefix keeps the underscore, so "garageDoor_1" becomes "garageDoor_". Every key must
     * have portId and moduleId objects with a "value" before the switch runs; otherwise the
     * exception goes to setModuleList and nothing is recorded for that key. Prefixes not listed in
     * the switch add nothing.
     */
    private void addModuleFromObject(String objectName, JSONObject object) throws JSONException {
        int endBeforeIndex = objectName.indexOf("_");
        String name = objectName.substring(0, endBeforeIndex + 1);

        JSONObject portId = object.getJSONObject("portId");
        JSONObject moduleId = object.getJSONObject("moduleId");
        int moduleIdValue = moduleId.getInt("value");
        int portIdValue = portId.getInt("value");

        switch (name) {
            case PARK_ASSIST:
                moduleList.add(new ParkAssistModule(objectName,
                        portIdValue,
                        moduleIdValue,
                        object.getJSONObject("moduleState").getBoolean("value"),
                        object.getJSONObject("autoOn").getBoolean("value"),
                        object.getJSONObject("laserTimer").getInt("value")));

                break;
            case MASTER_UNIT:
                getMastUnitValues(moduleId);

                break;
            // Light and door keys fill fields instead of adding modules, so a later key with the
            // same prefix overwrites the earlier values.
            case GARAGE_LIGHT:
                getLightStateValues(object, portIdValue, moduleIdValue);

                break;
            case GARAGE_DOOR:
                getDoorStateValues(object, portIdValue, moduleIdValue);

                break;
            case EXTENSION_CORD:
                moduleList.add(new ExtensionCordModule(objectName, portIdValue, moduleIdValue));

                break;
            case BACKUP_CHARGER:
                // Each module's attributes are read while building its constructor arguments, so a
                // missing one throws before add and no partial module enters the list.
                moduleList.add(new BackupChargerModule(objectName,
                        portIdValue,
                        moduleIdValue,
                        object.getJSONObject("chargeLevel").getInt("value")));

                break;
            case ENVIRONMENTAL_SENSOR:
                moduleList.add(new EnvironmentalSensorModule(objectName,
                        portIdValue,
                        moduleIdValue,
                        object.getJSONObject("coLevel").getInt("value"),
                        object.getJSONObject("tempLevel").getInt("value"),
                        object.getJSONObject("humLevel").getInt("value"),
                        object.getJSONObject("coHighAlarm").getBoolean("value"),
                        object.getJSONObject("lowBatAlarm").getBoolean("value"),
                        object.getJSONObject("eolAlarm").getBoolean("value")));

                break;
            case CAMERA:
                moduleList.add(new CameraModule(objectName, portIdValue, moduleIdValue,
                        object.getJSONObject("connectionState").getInt("value"),
                        object.getJSONObject("macAddress").getString("value")));

                break;
            case FAN:
                moduleList.add(new FanModule(objectName, portIdValue, moduleIdValue, object.getJSONObject("speed").getInt("value")));

                break;
            case BLUETOOTH_SPEAKER:
                moduleList.add(new BluetoothSpeakerModule(objectName,
                        portIdValue,
                        moduleIdValue,
                        object.getJSONObject("moduleState").getBoolean("value"),
                        object.getJSONObject("micEnable").getBoolean("value")));

                break;
            case INFLATOR:
                moduleList.add(new InflatorModule(objectName, portIdValue, moduleIdValue, object.getJSONObject("moduleState").getBoolean("value")));

                break;
        }
    }

    /**
     * Only appVersion is read; a master unit object without it leaves firmwareVersion unchanged.
     */
    private void getMastUnitValues(JSONObject masterUnitObj) {
        try {
            if (masterUnitObj.has("appVersion"))
                firmwareVersion = masterUnitObj.getJSONObject("appVersion").getString("value");
        } catch (JSONException e) {
            Log.d("GarageDoor", "Door attribute map does not have a valid format for master unit values.");
        }
    }

    /**
     * Port, module id and the optional keys are applied first. doorState, doorPosition and
     * sensorFlag are required, and a missing one stops parsing there, keeping every value assigned
     * before it.
     */
    private void getDoorStateValues(JSONObject doorObj, int portId, int moduleId) {
        if (Constants.DEBUG)
            Log.d("GarageDoor", "DoorPortId: " + portId + ", DoorModuleId: " + moduleId);
        try {
            doorPort = portId;
            doorModuleId = moduleId;
            if (doorObj.has("maxDoorPosition"))
                maxDoorPosition = doorObj.getJSONObject("maxDoorPosition").getInt("value");
            if (doorObj.has("presetPosition"))
                presetPosition = doorObj.getJSONObject("presetPosition").getInt("value");
            if (doorObj.has("opMode"))
                opMode = doorObj.getJSONObject("opMode").getInt("value");
            if (doorObj.has("vacationMode"))
                vacationMode = doorObj.getJSONObject("vacationMode").getBoolean("value");

            doorState = doorObj.getJSONObject("doorState").getInt("value");
            doorPosition = doorObj.getJSONObject("doorPosition").getInt("value");
            sensorFlagState = doorObj.getJSONObject("sensorFlag").getBoolean("value");
        } catch (JSONException e) {
            Log.d("GarageDoor", "Door attribute map does not have a valid format for door state values.");
        }
    }

    /**
     * lightState is assigned before lightTimer is read, so a missing lightTimer leaves the new
     * light state paired with the old timer.
     */
    private void getLightStateValues(JSONObject lightObj, int portId, int moduleId) {
        try {
            lightPort = portId;
            lightModuleId = moduleId;
            lightState = lightObj.getJSONObject("lightState").getBoolean("value");
            lightTimer = lightObj.getJSONObject("lightTimer").getInt("value");
        } catch (JSONException e) {
            Log.d("GarageDoor", "Door attribute map does not have a light state.");
        }
    }

    /**
     * Returns the field itself, so callers that change the list change this object's modules.
     */
    public ArrayList<Module> getModuleList() {
        return moduleList;
    }

    /**
     * Takes the first entry of deviceTypeIds. A missing or empty array or a non-string entry
     * leaves deviceType null, so getType returns null and the GD126/GD201 checks fail.
     */
    private void setDeviceType(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            deviceType = (String) obj.getJSONArray("deviceTypeIds").get(0);
        } catch (Exception e) {
            Log.d("GarageDoor", "Door attribute map does not have a device type.");
        }
    }

    public String getType() {
        return deviceType;
    }
}
