package com.quasalor.techtronic.util;

import com.quasalor.techtronic.commission.GDOCommissionData;

/**
 * Builds JSON commands to be sent to the GDO server.
 */
public class TiwiGDOCommands {

    /**
     * Build an open door command.
     *
     * @param topic      - The topic of the GDO
     * @param portId     - The port id for this GDO
     * @param moduleType - The Module Type for this GDO
     * @return An open door command formatted for the server
     */
    public static String openCommand(String topic, int portId, int moduleType) {
        // doorCommand codes used here: 1 opens, 0 closes (closeCommand), 2 moves to the preset
        // position (presetCommand). Every module command in this class sends msgType 16.
        return getCommand(topic, 16, moduleType, portId, "doorCommand", String.valueOf(1));
    }

    /**
     * Build an close door command.
     *
     * @param topic      - The topic of the GDO
     * @param portId     - The port id for this GDO
     * @param moduleType - The Module Type for this GDO
     * @return A close door command formatted for the server
     */
    public static String closeCommand(String topic, int portId, int moduleType) {
        return getCommand(topic, 16, moduleType, portId, "doorCommand", String.valueOf(0));
    }

    /**
     * Build a preset door command. This will cause the door to move to the preset door position
     *
     * @param topic      - The topic of the GDO
     * @param portId     - The port id for this GDO
     * @param moduleType - The Module Type for this GDO
     * @return A preset door command formatted for the server
     */
    public static String presetCommand(String topic, int portId, int moduleType) {
        return getCommand(topic, 16, moduleType, portId, "doorCommand", String.valueOf(2));
    }

    /**
     * Build a set preset position command. This sets the preset door position for this GDO.
     *
     * @param topic           - The topic of the GDO
     * @param portId          - The port id for this GDO
     * @param moduleType      - The Module Type for this GDO
     * @param presetPosition  - The new preset door position to be set
     * @return A set preset position command for this GDO
     */
    public static String setPresetPosition(String topic, int presetPosition, int portId, int moduleType) {
        // Parameter order differs between builders (here presetPosition precedes portId, while
        // toggleLight takes moduleType first), so match each signature rather than assuming one
        // order.
        return getCommand(topic, 16, moduleType, portId, "presetPosition", String.valueOf(presetPosition));
    }

    /**
     * Build a set light state command for this GDO.
     *
     * @param topic      - The topic of the GDO
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @param state      - The new state of the light
     * @return A toggle light command formatted for the server
     */
    public static String toggleLight(String topic, int moduleType, int portId, boolean state) {
        return getCommand(topic, 16, moduleType, portId, "lightState", String.valueOf(state));
    }

    /**
     * Turn on and off the vacation mode
     *
     * @param topic - the topic of the light
     * @param portId - the portId of the light
     * @param moduleType - the moduletype of this light
     * @param state - the state of the vacation mode
     * @return a vacation mode command for the server
     */
    public static String toggleVacationMode(String topic, boolean state, int portId, int moduleType) {
        return getCommand(topic, 16, moduleType, portId, "vacationMode", String.valueOf(state));
    }

    /**
     * Turn on and off the motion sensor
     *
     * @param topic - the topic of the light
     * @param portId - the portId of the light
     * @param state - the state of the motion sensor
     * @return a motion sensor command for the server
     */
    public static String toggleMotionSensor(String topic, boolean state, int portId) {
        // The module type is fixed at 5 here instead of being passed in like the other builders.
        return getCommand(topic, 16, 5, portId, "motionSensor", String.valueOf(state));
    }

    public static String setTimeZone(String varName, double timezone) {
        // Not a module command; it calls srvSetMasterUnitTimeZone directly. The double is appended
        // as a JSON number, e.g. -5.0 or 5.5.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"srvSetMasterUnitTimeZone\",\"params\":{\"varName\":\"" + varName + "\",\"timeZoneOffset\":" + timezone + "}}";
    }

    /**
     * Sets the light timer for this GDO.
     *
     * @param topic      - The topic of the GDO
     * @param timerValue - The length of time the light will be on
     * @param portId     - The port id for this GDO
     * @param moduleType - The Module Type for this GDO
     * @return The set timer command
     */
    public static String setLightTimer(String topic, int timerValue, int portId, int moduleType) {
        return getCommand(topic, 16, moduleType, portId, "lightTimer", String.valueOf(timerValue));
    }

    /**
     * Sets the fan speed for this GDO
     *
     * @param topic      - The topic of the GDO
     * @param speed      - The speed of the fan
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @return A set fan command
     */
    public static String setFan(String topic, int speed, int moduleType, int portId) {
        return getCommand(topic, 16, moduleType, portId, "speed", String.valueOf(speed));
    }

    /**
     * Adjusts the state of the speaker both for on/off and the microphone
     *
     * @param topic        - The topic of the GDO
     * @param moduleState  - The state of the speaker
     * @param micEnable    - The state of the microphone
     * @param moduleType   - The Module Type for this GDO
     * @param portId       - The port id for this GDO
     * @return The speaker command
     */
    public static String adjustSpeaker(String topic, boolean moduleState, boolean micEnable, int moduleType, int portId) {
        // Both flags go into one moduleMsg object, e.g. {"moduleState":true,"micEnable":false}, so
        // they are sent in a single command.
        return getCommand(topic, 16, moduleType, portId, new String[]{"moduleState", "micEnable"}, new String[]{String.valueOf(moduleState), String.valueOf(micEnable)});
    }

    /**
     * Turns on an inflator
     *
     * @param topic      - The topic of the GDO
     * @param state      - The state of the inflator
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @return The inflator command
     */
    public static String turnOnInflator(String topic, boolean state, int moduleType, int portId) {
        // Sends the same moduleState key as turnOnParkingAssistCalibrate; for equal arguments the
        // two produce identical JSON, so only moduleType tells them apart.
        return getCommand(topic, 16, moduleType, portId, "moduleState", String.valueOf(state));
    }

    /**
     * Turns on the parking assist
     *
     * @param topic      - The topic of the GDO
     * @param state      - The state of the parking assist
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @return The parking assist command
     */
    public static String turnOnParkingAssist(String topic, boolean state, int moduleType, int portId) {
        return getCommand(topic, 16, moduleType, portId, "autoOn", String.valueOf(state));
    }

    /**
     * Calibrates the Parking assist
     *
     * @param topic      - The topic of the GDO
     * @param state      - The state of the calibration
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @return The parking assist calibration command
     */
    public static String turnOnParkingAssistCalibrate(String topic, boolean state, int moduleType, int portId) {
        // Same JSON as turnOnInflator; only the module type passed in differs.
        return getCommand(topic, 16, moduleType, portId, "moduleState", String.valueOf(state));
    }

    /**
     * Sets the parking assist timer
     *
     * @param topic      - The topic of the GDO
     * @param timerValue - The length of time the parking assist will be on
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @return The parking assist timer command
     */
    public static String setParkingAssistTimer(String topic, int timerValue, int moduleType, int portId) {
        return getCommand(topic, 16, moduleType, portId, "laserTimer", String.valueOf(timerValue));
    }

    /**
     * Build a set field cmd JSONRPC msg
     *
     * @param topic    master topic
     * @param key      key to set
     * @param val      value to set key to
     * @param portId   portId of GDO
     * @param moduleId module type of gdo
     * @return JSONRPC object
     */
    public static String setFieldCommand(String topic, String val, String key, int moduleId, int portId) {
        // Note the argument order: val comes before key. val is inserted raw, so a text value
        // needs its own surrounding quotes.
        return getCommand(topic, 16, moduleId, portId, key, val);
    }

    /**
     * Forces the firmware on the GDO to update
     *
     * @param topic - The topic of the GDO
     * @return The firmware update command
     */
    public static String updateFirmwareVersion(String topic) {
        // Only the topic varies; the serverUrl is fixed.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"gdoOtaStart\",\"params\":{\"topic\":\"" + topic + "\",\"serverUrl\":\"firmware.example\"}}";
    }

    /**
     * Builds a GDO module command
     *
     * @param topic      - The topic of the GDO
     * @param msgType    - The msgtype for this GDO
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @param moduleMsg  - The action to take
     * @param value      - The value of the action
     * @return The command associated with the GDO action JSON RPC formated string
     */
    private static String getCommand(String topic, int msgType, int moduleType, int portId, String moduleMsg, String value) {
        // The value is inserted without quotes, so it must already be a JSON literal:
        // String.valueOf(true) gives true and 1 gives 1, e.g. "moduleMsg":{"doorCommand":1}. Topic
        // and key are wrapped in quotes as passed.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"gdoModuleCommand\",\"params\":{\"msgType\":" + msgType + ",\"moduleType\":" + moduleType + ",\"portId\":" + portId + ",\"moduleMsg\":{\"" + moduleMsg + "\":" + value + "},\"topic\":\"" + topic + "\"}}";
    }

    /**
     * Builds a GDO module command with several key/value pairs
     *
     * @param topic      - The topic of the GDO
     * @param msgType    - The msgtype for this GDO
     * @param moduleType - The Module Type for this GDO
     * @param portId     - The port id for this GDO
     * @param moduleMsg  - The actions to take
     * @param value      - The values of the actions
     * @return The command associated with the GDO action JSON RPC formated string, or an empty
     * string if the arrays are missing or differ in length
     */
    private static String getCommand(String topic, int msgType, int moduleType, int portId, String[] moduleMsg, String[] value) {
        String newCommand = "";
        // Returns "" when either array is null or their lengths differ, so callers must check for
        // an empty result before sending. Empty arrays give "moduleMsg":{}.
        if (moduleMsg != null && value != null && moduleMsg.length == value.length) {
            String oldCommand = "{\"jsonrpc\":\"2.0\",\"method\":\"gdoModuleCommand\",\"params\":{\"msgType\":" + msgType + ",\"moduleType\":" + moduleType + ",\"portId\":" + portId + ",\"moduleMsg\":{";

            for (int index = 0; index < moduleMsg.length; index++) {
                // A comma goes only between pairs: keys [a,b] with values [1,2] give "a":1,"b":2.
                if (index != 0) {
                    newCommand = newCommand.concat(",");
                }

                newCommand = newCommand.concat("\"" + moduleMsg[index] + "\":" + value[index]);
            }

            oldCommand += newCommand;
            oldCommand += "},\"topic\":\"" + topic + "\"}}";

            // newCommand first holds only the joined pairs, then is replaced by the full command
            // so one return serves both outcomes.
            newCommand = oldCommand;
        }

        return newCommand;
    }

    /**
     * Subscribes to the desired notifications sent from the server
     *
     * @param topic - The topic of the GDO
     * @return The subscribe command to be sent to the server
     */
    public static String subscribeNotifications(String topic) {
        // The .wskAttributeUpdateNtfy suffix must match the one in unsubscribeNotifications, or
        // unsubscribing names a different topic.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"wskSubscribe\",\"params\":{\"topic\":\"" + topic + ".wskAttributeUpdateNtfy\"}}";
    }

    /**
     * Unsubscribes from the desired notifications sent from the server
     *
     * @param topic - The topic of the GDO
     * @return An unsubscribe command to be sent to the server
     */
    public static String unsubscribeNotifications(String topic) {
        return "{\"jsonrpc\":\"2.0\",\"method\":\"wskUnsubscribe\",\"params\":{\"topic\":\"" + topic + ".wskAttributeUpdateNtfy\"}}";
    }

    public static String authenticateSocket(String varName, String apiKey) {
        // Carries a fixed id of 3; the only other builder with an id is createMasterUnit.
        return "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"srvWebSocketAuth\",\"params\": {\"varName\": \"" + varName + "\",\"apiKey\": \"" + apiKey + "\"}}";
    }

    public static String createMasterUnit(GDOCommissionData data) {
        // deviceTypeVersion and portCount are written unquoted, so they must render as JSON
        // numbers; every other field is a quoted string. The id CREATE_UNIT lets the JSON-RPC
        // response, which echoes the id, be matched to this request.
        return "{\"jsonrpc\": \"2.0\",\"method\": \"srvResetMasterUnit\",\"params\": {" + "\"varName\": \"" + data.getVarName() +
                "\",\"macAddress\": \"" + data.getMacAddress() + "\",\"deviceTypeVarName\": \"" + data.getDeiceTypeVarName() +
                "\",\"deviceTypeVersion\": " + data.getDeviceTypeVersion() + ",\"transformName\": \"" + data.getTransformName() +
                "\",\"transformVersion\": \"" + data.getTransformVersion() + "\",\"portCount\": " + data.getPortCount() +
                ",\"serialNumber\": \"" + data.getSerialNumber() + "\",\"appVersion\": \"" + data.getAppVersion() + "\"," + "" +
                "\"nwpVersion\":\"" + data.getNwpVersion() + "\",\"apiKey\":\"" + data.getApiKey() + "\",\"regPin\":\"" + data.getRegPin() + "\"" +
                ",\"secret\":\"" + data.getSecret() + "\"}" +
                ",\"id\": " + CREATE_UNIT + "}";
    }

    /**
     * Request id for createMasterUnit; a response carrying 777 answers that request.
     */
    public static final int CREATE_UNIT = 777;

    public static String clearSubscriptions() {
        // No params are sent, unlike subscribe and unsubscribe, which name a topic.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"wskClearSubscriptions\"}";
    }
}
