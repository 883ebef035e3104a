package com.talmedor;

import android.util.Log;

import com.talmedor.builders.TiWiSubscriptionBuilder;
import com.talmedor.decorators.ConfigResponseDecorator;
import com.talmedor.decorators.DeviceResponseDecorator;
import com.talmedor.decorators.DevicesResponseDecorator;
import com.talmedor.decorators.LogoutResponseDecorator;
import com.talmedor.decorators.MessagesResponseDecorator;
import com.talmedor.decorators.SubscriptionResponseDecorator;
import com.talmedor.decorators.SubscriptionsResponseDecorator;
import com.talmedor.decorators.TriggersResponseDecorator;
import com.talmedor.decorators.UserResponseDecorator;
import com.talmedor.models.HasUser;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiConfig;
import com.talmedor.models.TiWiDevice;
import com.talmedor.models.TiWiMessage;
import com.talmedor.models.TiWiSubscription;
import com.talmedor.models.TiWiTrigger;
import com.talmedor.models.TiWiUser;
import com.talmedor.network.OkHttpSocket;
import com.talmedor.network.OkHttpTiWiClient;
import com.talmedor.network.SocketListener;
import com.talmedor.network.TiWiSocket;
import com.talmedor.network.TiwiClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade over one HTTP client and at most one WebSocket. It also holds the authenticated user.
 * Calls that return a TiWiUser hand this instance, as HasUser, to UserResponseDecorator.
 */
public class TalmeDor implements HasUser {

    private final String TAG = "TalmeDor";
    private TiwiClient connection;
    private TiWiSocket socket;
    private TiWiUser authenticatedUser;


    /**
     * The client is created once here, so the domain and cookie manager set later apply to every
     * request made through this instance.
     */
    private TalmeDor() {
        connection = new OkHttpTiWiClient();
    }

    /**
     * Holder idiom: the JVM initializes Handler on its first access, which gives lazy, thread-safe
     * creation without synchronization.
     */
    private static class Handler {
        public static TalmeDor instance = new TalmeDor();
    }

    /**
     * Returns the lazily created singleton instance.
     * @return TalmeDor
     */
    public static TalmeDor sharedInstance() {
        return Handler.instance;
    }

    /**
     * Sets the domain used by the HTTP client for API calls.
     * @param apiDomain
     */
    public void setApiDomain(String apiDomain) {
        connection.setDomain(apiDomain);
    }

    public TiwiClient getClient() {
        return connection;
    }

    /**
     * Our cookie manager is necessary because once sessions are established we have to keep the cookie between the app and the server.
     * For a default setup you could use;
     * 		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
     * @param cookieManager
     */
    public void setCookieManager(CookieManager cookieManager) {
        connection.setCookieManager(cookieManager);
    }

    /**
     * This is used to set up the WebSocket connection. Any previously created socket is closed first.
     * @param socketAddress
     * @throws URISyntaxException
     * @throws IOException
     */
    public void setSocketAddress(String socketAddress) throws URISyntaxException, IOException {
        if (socket != null) {
            socket.close();
        }

        // The cast holds because the constructor always assigns an OkHttpTiWiClient, so the socket
        // is built on the same client used for HTTP calls.
        socket = new OkHttpSocket( (OkHttpTiWiClient) connection, socketAddress);
    }

    /**
     * Add an event listener for all socket events. Once you finish listening then call remove socket listener.
     * @param listener
     * @return
     */
    public boolean addSocketListener(SocketListener listener) {
        // Returns false until setSocketAddress has created a socket; a listener cannot be
        // registered before then.
        if (socket != null) {
            return socket.addListener(listener);
        }else {
            return false;
        }
    }

    /**
     * Once done with the listener be sure to remove it.
     * @param listener
     * @return
     */
    public boolean removeSocketListener(SocketListener listener) {
        if (socket != null) {
            return socket.removeListener(listener);
        }else {
            return false;
        }
    }

    /**
     * Once socket is open callers will be notified through received message.
     * Call methods addSocketListener(SocketListener listener) to add caller as a listener and when finished removeSocketListener(SocketListener listener).
     * @return
     */
    public boolean startSocketConnection() {
        // False means setSocketAddress was never called. True only means connect was requested,
        // not that the socket is open; use isSocketOpen or a listener for that.
        if (socket == null) {
            return false;
        }

        if(Constants.DEBUG)Log.d(TAG, "startSocketConnection()");
        socket.connect(5);
        return true;
    }

    /**
     * The state of the web socket.
     * @return
     */
    public boolean isSocketOpen() {
        // False both when no socket exists and when it exists but is not open.
        return (socket != null && socket.isSocketOpen());
    }

    /**
     * Allows us to send a message to the server.
     * @param message
     * @throws IOException
     */
    public void sendMessage(String message) throws IOException {
        // With no socket the message is dropped without an exception; only a debug log records it.
        if (socket != null){
            if(Constants.DEBUG)Log.d(TAG, "Sending message: "+message);
            socket.sendMessage(message);
        }else {
            if(Constants.DEBUG)Log.d(TAG, "Socket is null...");
        }
    }

    /**
     * Switches the socket keep alive ping between fast and normal speed.
     * @param pingFaster
     */
    public void setSocketPingSpeed(boolean pingFaster) {
        if (socket != null) {
            socket.setPingFast(pingFaster);
        }
    }

    /**
     * Close the socket connection when you are done with it.
     * @return
     */
    public boolean closeSocketConnection() {
        // The field is not cleared after close, so a later startSocketConnection calls connect on
        // this same socket object.
        if (socket == null) {
            return false;
        }

        if (Constants.DEBUG) {
            Log.d(TAG, "Close socket connection.");
        }

        socket.close();
        return true;
    }

    /**
     * User authentication.
     * @param email
     * @param password
     * @param callback
     * @param async		If true we will perform the call on a background thread and handle response on the UIThread else we will handle it on the calling thread.
     */
    public void login(String email, String password, ResponseObject<TiWiUser> callback, boolean async) {
        // The decorator wraps the caller's callback and receives this instance as its HasUser.
        connection.login(email, password, new UserResponseDecorator(this,callback), async);
    }

    public void logout(ResponseObject<String> callback, boolean async) {
        connection.logout(new LogoutResponseDecorator(this, callback), async);
    }

    public void signup(String email, String password, ResponseObject<TiWiUser> callback, boolean async) {
        connection.signup(email, password, new UserResponseDecorator(this, callback), async);
    }

    public void forgotPassword(String email, ResponseObject<String> callback, boolean async) {
        // The callback is passed undecorated, so this call never goes through
        // UserResponseDecorator.
        connection.forgotPassword(email, callback, async);
    }

    public void getUser(ResponseObject<TiWiUser> callback, boolean async) {
        connection.getUser(new UserResponseDecorator(this, callback), async);
    }

    public void updateUser(Map<String, Object> userMap, ResponseObject<TiWiUser> callback, boolean async) {
        connection.updateUser(userMap, new UserResponseDecorator(this, callback), async);
    }

    public void updateUserStringResponse(Map<String, Object> userMap, ResponseObject<String> callback, boolean async) {
        // Same client call as updateUser, but with the raw string callback and no
        // UserResponseDecorator, so this path does not hand a TiWiUser to this instance.
        connection.updateUser(userMap, callback, async);
    }

    /**
     * Allows us to obtain the server information for our deviceList.
     * @param callback
     * @param async		If true we will perform the call on a background thread and handle response on the UIThread else we will handle it on the calling thread.
     */
    public void getServerDeviceList(ResponseObject<String> callback, boolean async) {
        connection.getServerDeviceList(callback, async);
    }

    public void getDevices(ResponseObject<List<TiWiDevice>> callback, boolean async) {
        connection.getEndnodes(new DevicesResponseDecorator(callback), async);
    }

    public void getDevice(String deviceId, ResponseObject<TiWiDevice> callback, boolean async) {
        connection.getEndnode(deviceId, new DeviceResponseDecorator(callback), async);
    }

    /**
     * Register a new attached device to the server. We can accomplish the same using registration long hand via addRegistration(Map<String, Object> registrationMap, ResponseObject<String> callback)
     * @param deviceId
     * @param deviceType
     * @param callback
     * @param async     If true we will perform the call on a background thread and handle response on the UIThread else we will handle it on the calling thread.
     */
    public void addDevice(String deviceId, String deviceType, ResponseObject<String> callback, boolean async) {
        connection.createEndnode(deviceId, deviceType, callback, async);
    }

    public void updateDevice(String deviceId, Map<String, Object> updateMap, ResponseObject<TiWiDevice> callback, boolean async) {
        connection.updateEndnode(deviceId, updateMap, new DeviceResponseDecorator(callback), async);
    }

    public void removeDevice(String deviceId, ResponseObject<String> callback, boolean async) {
        connection.deleteEndnode(deviceId, callback, async);
    }

    public void getTriggers(ResponseObject<List<TiWiTrigger>> callback, boolean async) {
        connection.getTriggers(new TriggersResponseDecorator(callback), async);
    }

    public void subscribeToTrigger(String triggerId, boolean subscribe, ResponseObject<String> callback, boolean async) {
        connection.subscribeToTrigger(triggerId, subscribe, callback, async);
    }

    public void getSubscriptions(ResponseObject<List<TiWiSubscription>> callback, boolean async) {
        connection.getSubscriptions(new SubscriptionsResponseDecorator(callback), async);
    }

    public void addSubscription(Map<String, Object> subscriptionMap, ResponseObject<TiWiSubscription> callback, boolean async) {
        connection.addSubscription(subscriptionMap, new SubscriptionResponseDecorator(callback), async);
    }

    public void addSubscription(TiWiSubscriptionBuilder subscriptionBuilder, ResponseObject<TiWiSubscription> callback, boolean async) {
        // build() runs on the calling thread before the request, even when async is true.
        addSubscription(subscriptionBuilder.build(), callback, async);
    }

    public void getMessages(String deviceId, ResponseObject<List<TiWiMessage>> callback, boolean async) {
        connection.getMessages(deviceId, new MessagesResponseDecorator(callback), async);
    }

    public void unqueueMessage(String messageId, ResponseObject<String> callback, boolean async) {
        connection.unQueueMessage(messageId, callback, async);
    }

    public void queueMessage(String messageId, ResponseObject<String> callback, boolean async) {
        connection.queueMessage(messageId, callback, async);
    }

    public void deleteMessage(String messageId, ResponseObject<String> callback, boolean async) {
        connection.deleteMessage(messageId, callback, async);
    }

    public void deleteMessages(String json, ResponseObject<String> callback, boolean async) {
        connection.deleteMessages(json, callback, async);
    }

    public void updateSubscription(Map<String, Object> subscriptionMap, ResponseObject<TiWiSubscription> callback, boolean async) {
        // Delegates to addSubscription, so an update sends exactly the same request as an add.
        addSubscription(subscriptionMap, callback, async);
    }

    /**
     * Allows us to get the configuration of the server we are connected to.
     * @param callback
     * @param async     If true we will perform the call on a background thread and handle response on the UIThread else we will handle it on the calling thread.
     */
    public void getConfig(ResponseObject<TiWiConfig> callback, boolean async)
    {
        connection.getConfig(new ConfigResponseDecorator(callback), async);
    }

    public void getNotif(ResponseObject<String> callback, boolean async){connection.getNotif(callback, async);}

    public void deleteEmailNotif(String id, ResponseObject<String> callback, boolean async)
	{
		connection.deleteEmailNotif(id, callback, async);
	}

    /**
     * Allows us to post custom url:action, with a body.
     * @param url
     * @param action
     * @param body
     * @param callback
     * @param async
     */
    public void postAction(String url, String action, Object body, ResponseObject<String> callback, boolean async) {
        connection.postAction(url, action, body, callback, async);
    }

    /**
     * Allows us to post custom urls, with a given body.
     * @param url
     * @param body
     * @param callback
     * @param async
     */
    public void customPost(String url, Map<String, Object> body, ResponseObject<String> callback, boolean async) {
        connection.customPost(url, body, callback, async);
    }

    /**
     * Allows us to put custom url with a given body.
     * @param url
     * @param body
     * @param callback
     * @param async
     */
    public void customPut(String url, Map<String, Object> body, ResponseObject<String> callback, boolean async) {
        connection.customPut(url, body, callback, async);
    }

    /**
     *
     * @return TiWiUser
     */
    @Override
    public TiWiUser getUser() {
        // Null until setUser has been called.
        return authenticatedUser;
    }

    /**
     * Stores the authenticated user.
     * @param user
     */
    @Override
    public void setUser(TiWiUser user) {
        authenticatedUser = user;
    }

    /**
     * Sends a door command: doorCommand 1 if doorValueToAssign is true, otherwise 0.
     * @param varName
     * @param doorValueToAssign
     * @param portId
     * @param doorType
     * @param callback
     */
    public void setDoorState(String varName, boolean doorValueToAssign, int portId, int doorType, ResponseObject<String> callback) {
        // Envelope shared by the module commands:
        // {"jsonrpc":"2.0","method":"gdoModuleCommand","params":{...,"moduleMsg":{...}}}.
        JSONObject json = new JSONObject();
        try
        {
            json.put("jsonrpc", "2.0");
            json.put("method", "gdoModuleCommand");

            JSONObject subject = new JSONObject();

            subject.put("msgType", 0x10);
            subject.put("moduleType", doorType);
            subject.put("portId", portId);
            // With a null varName, Android's JSONObject.put removes the mapping, so "topic" is
            // left out of the request.
            subject.put("topic", varName);

            JSONObject reason = new JSONObject();
            if(doorValueToAssign)
            {
                reason.put("doorCommand", 1);
            }
            else
            {
                reason.put("doorCommand", 0);
            }
            subject.put("moduleMsg", reason);
            json.put("params", subject);
        }
        catch (JSONException e)
        {
            // The exception is only printed; execution continues and the command is sent with
            // whatever members were added before the failure.
            e.printStackTrace();
        }

        connection.command(json.toString(), callback);
    }

    /**
     * Sends the given payload to the sensor module with command 2. The topic would be the guid variable of the door.
     * @param topic
     * @param gdoVarForSensor
     * @param portId
     * @param callback
     */
    public void setGdoVarForSensor(String topic, String gdoVarForSensor, int portId, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("jsonrpc", "2.0");
            json.put("method", "gdoModuleCommand");

            JSONObject params = new JSONObject();

            // Unlike setDoorState, msgType and moduleType are fixed here rather than taken from
            // the caller.
            params.put("msgType", 32);
            params.put("moduleType", 12);
            params.put("portId", portId);
            params.put("topic", topic);

            JSONObject moduleMsg = new JSONObject();
            moduleMsg.put("characteristic", 8804);
            moduleMsg.put("command", 2);
            // The payload goes out as a JSON string, whereas calibrateSensor sends the number 1.
            // For example, "abc" is sent as "payload":"abc".
            moduleMsg.put("payload", gdoVarForSensor);

            params.put("moduleMsg", moduleMsg);

            json.put("params", params);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Logged without the DEBUG check, so this line is written in every build.
        Log.d(TAG, "setGdoVarForSensor() - JSON: " + json.toString());
        connection.command(json.toString(), callback);
    }

    /**
     * Starts (command 0) or stops (command 1) sensor calibration. The topic would be the guid variable of the door.
     * @param topic
     * @param isCalibrating
     * @param portId
     * @param callback
     */

    public void calibrateSensor(String topic, boolean isCalibrating, int portId, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("jsonrpc", "2.0");
            json.put("method", "gdoModuleCommand");

            JSONObject params = new JSONObject();

            params.put("msgType", 32);
            params.put("moduleType", 12);
            params.put("portId", portId);
            params.put("topic", topic);

            JSONObject moduleMsg = new JSONObject();
            moduleMsg.put("characteristic", 8804);
            moduleMsg.put("payload", 1);
            // The mapping is the opposite of setDoorState: here true sends 0 and false sends 1.
            if(isCalibrating)
            {
                moduleMsg.put("command", 0);
            }
            else
            {
                moduleMsg.put("command", 1);
            }


            params.put("moduleMsg", moduleMsg);

            json.put("params", params);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "setGdoVarForSensor() - JSON: " + json.toString());
        connection.command(json.toString(), callback);
    }

    /**
     * Posts a registration built from the given map.
     * @param map
     * @param callback
     */
    public void addRegistration(Map<String,Object> map, ResponseObject<String> callback)
    {
        connection.addRegistration(map, callback);
    }


    public void addLog(String deviceInfo, ResponseObject<String> callback)
    {
        connection.addLog(deviceInfo, callback);
    }

    /**
     * Allows us to call all pending invites for our user.
     * @param varName
     * @param callback
     */
    public void getInvites(String varName, ResponseObject<String> callback)
    {
        connection.getInvites(varName, callback);
    }

    /**
     * Allows us to return all of the user's invites and inviters.
     * @param callback
     */
    public void getUserInvites(ResponseObject<String> callback)
    {
        connection.getUserInvites(callback);
    }

    /**
     * Allows us to accept an invitation with the invitation id.
     * @param invitationId
     * @param callback
     */
    public void acceptUserInvite(String invitationId, ResponseObject<String> callback)
    {
        connection.acceptUserInvite(invitationId, callback);
    }

    /**
     * Accept an invite via a pin number
     * @param pin
     * @param callback
     */
    public void acceptInvitePin(String pin, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Sent as a string so leading zeros survive; for example, "0123" stays "0123" rather
            // than becoming 123.
            json.put("pin", pin);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        connection.acceptInvitePin(json.toString(), callback);
    }

    /**
     * Allows us to decline an invitation with the invitation id.
     * @param invitationId
     * @param callback
     */
    public void declineInvite(String invitationId, ResponseObject<String> callback)
    {
        connection.declineInvite(invitationId, callback);
    }

    /**
     * Allows us to post an invitation, varName is the MAC address of the server you wish to invite a user to.
     * @param varName
     * @param email
     * @param callback
     */
    public void inviteUser(String varName, String email, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONObject invite = new JSONObject();
            invite.put(email, 1);
            json.put("inviteList", invite);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        connection.inviteUser(varName, json.toString(), callback);
    }

    /**
     * Allows us to remove the user with the varName we have added to our server.
     * @param varName
     * @param userId
     * @param callback
     */
    public void removeUser(String varName, String userId, ResponseObject<String> callback)
    {
        connection.removeUser(varName, userId, callback);
    }

    /**
     * Requests the legacy device list as raw bytes.
     * @param callback
     */
    public void getLegacyList(ResponseObject<byte[]> callback)
    {
        connection.getLegacyList(callback);
    }

    /**
     * Allows us to put the notification trigger state.
     * @param varName name of state.
     * @param state value to put.
     * @param callback allows us to handle our response.
     */
    public void putNotificationTriggerState(String varName, int state, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Body shape {"value":state}; a state of 3 sends {"value":3}. The door-after,
            // door-longer, preset and light-timer calls build the same shape.
            json.put("value", state);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putSetPointState(varName, json.toString(), callback);
    }

    public void putDoorAfterState(String varName, int state, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("value", state);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putDoorOpenAfterState(varName, json.toString(), callback);
    }

    public void putDoorLongerState(String varName, int state, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("value", state);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putDoorOpenLongerState(varName, json.toString(), callback);
    }

    public void putCameraMotionDetectValues(String varName, int start, int duration, String doorState, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            JSONObject subject = new JSONObject();
            // Body shape {"value":{"start":s,"duration":d,"doorState":"..."}}. A null doorState
            // drops that key.
            subject.put("start", start);
            subject.put("duration", duration);
            subject.put("doorState", doorState);

            json.put("value", subject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putCameraMotionDetectValues(varName, json.toString(), callback);
    }

    public void putMotionDetectValues(String varName, int start, int duration, String doorState, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Same body as putCameraMotionDetectValues; only the client call it is sent with
            // differs.
            JSONObject subject = new JSONObject();
            subject.put("start", start);
            subject.put("duration", duration);
            subject.put("doorState", doorState);

            json.put("value", subject);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putMotionDetectValues(varName, json.toString(), callback);
    }

    public void setPresetPosition(String varName, int value, int portId, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("value", value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // portId is passed to the client alongside the body, not inside it.
        connection.putPresetPositionValues(varName, portId, json.toString(), callback);
    }

    public void setLightTimer(String varName, int value, int portId, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("value", value);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.putLightTimerValues(varName, portId, json.toString(), callback);
    }

    public void addCordReelModule(String varName, String topic, ResponseObject<String> callback)
    {
        // topic is inserted as the raw portId value
        String json = "{\"jsonrpc\":\"2.0\",\"method\":\"srvAddModule\",\"params\":{\"varName\":" + JSONObject.quote(varName) + ",\"moduleType\":8,\"portId\":" + topic + "}}";
        connection.addCordReelModule(json, callback);
    }

    public void removeModule(String varName, String portId, ResponseObject<String> callback)
    {
        // varName is escaped and quoted by JSONObject.quote. portId is inserted as-is, so the JSON
        // is well formed only when portId is a numeric literal, such as "3" producing "portId":3.
        String json = "{\"jsonrpc\":\"2.0\",\"method\":\"srvRemoveModule\",\"params\":{\"varName\":" + JSONObject.quote(varName) + ",\"portId\":" + portId + "}}";
        if(Constants.DEBUG)Log.d(TAG, "JSON: " + json);
        connection.removeModule(json, callback);
    }

    public void changePassword(String newPassword, String currentPassword, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            // Both values go in one body. A null value drops its key, so the request is sent
            // without it.
            json.put("password", newPassword);
            json.put("currentPassword", currentPassword);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.changePassword(json.toString(), callback);
    }

    public void updateUserName(String newUserName, String password, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("userName", newUserName);
            json.put("password", password);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.updateUserName(json.toString(), callback);
    }

    public void getActivityLog(ResponseObject<String> callback, boolean async)
    {
        connection.getActivityLog(callback, async);
    }

    public void requestCameraSSOToken(ResponseObject<String> callback, boolean async)
    {
        connection.requestCameraSSOToken(callback, async);
    }

    public void performSingleSignOn(String email, String token, String macAddress, ResponseObject<String> callback)
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("email", email);
            json.put("token", token);
            // The key keeps its snake_case spelling, unlike the camelCase keys in the other bodies
            // in this class.
            json.put("mac_address", macAddress);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        connection.performSingleSignOn(json.toString(), callback);
    }
}
