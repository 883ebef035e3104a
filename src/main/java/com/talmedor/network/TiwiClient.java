/*
 * Defines the contract for a client of a remote HTTP API: a set of relative endpoint paths, a base
 * domain, an API key and a cookie manager held as mutable state, and abstract operations for
 * accounts, endnodes, users, triggers, messages, invites, firmware and device actions. Subclasses
 * supply every request; this class only stores configuration through its setters and hands the
 * cookie manager back to callers. Each operation reports through a ResponseObject callback typed
 * to String, except getLegacyList, which takes byte[]. Nothing here enforces an order between
 * setting configuration and calling operations.
 */
package com.talmedor.network;

import com.talmedor.models.ResponseObject;

import java.net.CookieManager;
import java.util.Map;

/**
 * Basic framework for handling tiwi api connections.
 */

public abstract class TiwiClient {

    /**
     * Each path is relative and begins with a slash, while the default domain ends without one.
     * These constants are package-private and unused inside this class, so only code in the same
     * package can reference them.
     */
    static final String LOGIN = "/login";
    static final String SIGNUP = "/signup";
    static final String LOGOUT = "/logout";
    static final String FORGOT_PASSWORD = "/password-reset";
    static final String PASSWORD_CHANGE = "/users/password";
    static final String ADD_DEVICE = "/auth-selectors";
    /**
     * GET_USER and USER are different paths, one without and one with the /tti prefix, so the two
     * must not be swapped when changing user calls.
     */
    static final String GET_USER = "/user";
    static final String USER = "/tti/user";
    static final String ENDNODES = "/devices";
    static final String TRIGGERS = "/triggers";
    /**
     * This path already carries a query string, so any further parameter must be joined with '&'
     * rather than a second '?'.
     */
    static final String GROUPED_TRIGGERS = "/triggers?groupby=targetVarName";
    static final String TRIGGER = "/tti/triggers";
    static final String SUBSCRIPTIONS = "/subscriptions";
    static final String MESSAGES = "/notifications";
    /**
     * Like GROUPED_TRIGGERS, this holds a query string rather than a bare resource path.
     */
    static final String MESSAGES_ALL = "/notifications?all=true";
    static final String CONFIG = "/config";
    static final String RPC = "/rpc";
    static final String INVITES = "/invites";
    static final String USER_INVITES = "/tti/user/invites";
    static final String LEGACY_LIST = "/tti/firmware/legacy-list";
    static final String COMMAND = "/tti/gdo-command";
    static final String QUEUE = "/messages/queue";
    static final String UNQUEUE = "/messages/unqueue";
    static final String SSO_TOKEN = "/auth/session-token";
    static final String USER_NAME = "/user-name";
    static final String NOTIF = "/notif-delivery";
    static final String ACTION = "/action";
    static final String DEBUG_LOGS = "/tti/app-debug-logs";
    /**
     * This path equals TRIGGER plus '/' plus a fixed trigger name, as do CAMERA_MOTION, OPEN_AFTER
     * and OPEN_LONGER; they are written out in full, so changing TRIGGER does not update them.
     */
    static final String GDO_MOTION = "/tti/triggers/GDO.MotionSensor";
    static final String CAMERA_MOTION = "/tti/triggers/Camera.MotionDetect";
    /**
     * LIGHT_TIMER and PRESET_POSITION lack the /tti prefix of the nearby trigger paths; their put
     * methods also take an int number, and how that number joins the path is left to the subclass.
     */
    static final String LIGHT_TIMER = "/lightTimer";
    static final String OPEN_AFTER = "/tti/triggers/GDO.DoorOpenAfter";
    static final String OPEN_LONGER = "/tti/triggers/GDO.DoorOpenLongerThan";
    static final String PRESET_POSITION = "/presetPosition";

    // default is tti url
    String domain = "https://tti.talmedor.com/api";

    // cookie manager
    CookieManager cookieManager;

    // api key
    String apikey = "";

    /**
     * Replaces the default base URL outright with no check, so null or a value ending in '/' is
     * stored as given and no longer matches the default's shape.
     */
    public void setDomain(String domain){
        this.domain = domain;
    }

    /**
     * The key starts as an empty string rather than null; this setter accepts null, after which a
     * reader can no longer rely on a non-null value.
     */
    public void setApiKey(String apikey){
        this.apikey = apikey;
    }

    /**
     * Returns null until setCookieManager is called, because the field has no initializer.
     */
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Stores the caller's instance by reference, so cookies added through it by either side are
     * shared; passing null returns the field to its initial state.
     */
    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * ---------------------Login, Logout, Sign-up,--------------------------------------------
     */
    public abstract void login(final String email, final String password, ResponseObject<String> callBack, boolean isAttempt);

    /**
     * Like login, this takes an isAttempt flag whose meaning the subclass defines; some operations
     * carry isAttempt, others async, and some neither.
     */
    public abstract void signup(final String email, final String password, ResponseObject<String> callBack, boolean isAttempt);

    public abstract void logout(ResponseObject<String> callBack, boolean isAttempt);

    public abstract void forgotPassword(final String email, ResponseObject<String> callBack, boolean isAttempt);

    /**
     * Unlike the other account calls, this one has no isAttempt flag.
     */
    public abstract void changePassword(final String password, ResponseObject<String> callBack);

    /**
     * ---------------------Notifications-----------------------------------------------------
     */
    public abstract void addRegistration(final Map<String, Object> map, ResponseObject<String> callBack);

    public abstract void addCordReelModule(final String uuid, ResponseObject<String> callBack);

    public abstract void removeModule(final String uuid, ResponseObject<String> callBack);

    /**
     * ---------------------Endnodes----------------------------------------------------------
     */
    public abstract void getEndnodes(ResponseObject<String> callBack, boolean async);

    public abstract void getEndnode(final String id, ResponseObject<String> callBack, boolean async);

    public abstract void updateEndnode(final String id, final Map<String, Object> map, ResponseObject<String> callBack, boolean async);

    /**
     * Creates by endnodeVarName and a name, whereas get, update and delete address an endnode by
     * id.
     */
    public abstract void createEndnode(final String endnodeVarName, final String name, ResponseObject<String> callBack, boolean async);

    public abstract void deleteEndnode(String id, ResponseObject<String> callBack, boolean async);

    /**
     * ---------------------User Practices----------------------------------------------------
     */
    public abstract void getUser(ResponseObject<String> callBack, boolean async);

    public abstract void updateUser(final Map<String, Object> map, ResponseObject<String> callBack, boolean async);

    /**
     * Unlike its neighbours, this takes no async flag.
     */
    public abstract void getUserInvites(ResponseObject<String> callBack);

    public abstract void getServerDeviceList(ResponseObject<String> callBack, boolean async);

    public abstract void getConfig(ResponseObject<String> callBack, boolean async);

    public abstract void getSubscriptions(ResponseObject<String> callBack, boolean async);

    public abstract void addSubscription(final Map<String, Object> map, ResponseObject<String> callBack, boolean async);

    /**
     * Keyed by deviceVarName rather than by an id.
     */
    public abstract void deleteEmailNotif(final String deviceVarName, ResponseObject<String> callBack, boolean async);

    /**
     * ---------------------Triggers----------------------------------------------------------
     */
    public abstract void getTriggers(ResponseObject<String> callBack, boolean async);

    public abstract void getTriggersGrouped(ResponseObject<String> callBack, boolean async);

    public abstract void addTrigger(final Map<String, Object> map, ResponseObject<String> callBack, boolean async);

    public abstract void deleteTrigger(final String id, ResponseObject<String> callBack, boolean async);

    /**
     * The email flag is the only input besides the trigger id; unsubscribeToTrigger takes no such
     * flag.
     */
    public abstract void subscribeToTrigger(final String id, final boolean email, ResponseObject<String> callBack, boolean async);

    public abstract void unsubscribeToTrigger(final String id, ResponseObject<String> callBack, boolean async);

    /**
     * ---------------------Messages----------------------------------------------------------
     */
    public abstract void getMessages(String deviceVarName, ResponseObject<String> callBack, boolean async);

    public abstract void deleteMessages(String deviceVarName, ResponseObject<String> callBack, boolean async);

    /**
     * Removes a single message keyed by a timestamp string, whereas deleteMessages and the queue
     * calls are keyed by deviceVarName.
     */
    public abstract void deleteMessage(String timeStamp, ResponseObject<String> callBack, boolean async);

    public abstract void queueMessage(String deviceVarName, ResponseObject<String> callBack, boolean async);

    public abstract void unQueueMessage(String deviceVarName, ResponseObject<String> callBack, boolean async);

    /**
     * ---------------------Invites-----------------------------------------------------------
     */
    public abstract void getInvites(final String pin, ResponseObject<String> callBack);

    /**
     * The accept and decline calls each take only a role string and a callback, with no pin or
     * email.
     */
    public abstract void acceptInvitePin(final String role, ResponseObject<String> callBack);

    public abstract void acceptUserInvite(final String role, ResponseObject<String> callBack);

    public abstract void declineInvite(final String role, ResponseObject<String> callBack);

    public abstract void inviteUser(final String email, final String role, ResponseObject<String> callBack);

    /**
     * The body arrives as a ready-made JSON string, unlike updateUser and addTrigger, which take a
     * Map.
     */
    public abstract void removeUser(final String varName, final String json, ResponseObject<String> callBack);

    /**
     * ---------------------Firmware Updates--------------------------------------------------
     */
    public abstract void getLegacyList(ResponseObject<byte[]> callBack);

    /**
     * Use this command for gdo control only, use action command for other command
     */
    public abstract void command(final String command, ResponseObject<String> callBack);

    public abstract void requestCameraSSOToken(ResponseObject<String> callBack, boolean isAttempt);

    public abstract void performSingleSignOn(final String data, ResponseObject<String> callBack);

    public abstract void updateUserName(final String data, ResponseObject<String> callBack);

    public abstract void addLog(final String data, ResponseObject<String> callBack);

    /**
     * The payload is typed as Object, so its accepted shapes are fixed only by the subclass.
     */
    public abstract void postAction(final String endnode, final String action, final Object payload, ResponseObject<String> callBack, boolean isAttempt);

    public abstract void getActivityLog(ResponseObject<String> callBack, boolean isAttempt);

    public abstract void getTriggerProcessed(ResponseObject<String> callBack, boolean isAttempt);

    /**
     * Both the endnode name and the state change are plain strings, so any encoding of the change
     * is done by the caller.
     */
    public abstract void putSetPointState(final String endNodeName, final String stateChange, ResponseObject<String> callBack);

    public abstract void putMotionDetectValues(final String endnode, final String payload, ResponseObject<String> callBack);

    public abstract void putCameraMotionDetectValues(final String endnode, final String payload, ResponseObject<String> callBack);

    /**
     * timerNumber selects which timer the payload applies to; putPresetPositionValues follows the
     * same shape with presetNumber.
     */
    public abstract void putLightTimerValues(final String endnode, final int timerNumber, final String payload, ResponseObject<String> callBack);

    public abstract void putDoorOpenAfterState(final String endnode, final String payload, ResponseObject<String> callBack);

    public abstract void putDoorOpenLongerState(final String endnode, final String payload, ResponseObject<String> callBack);

    public abstract void putPresetPositionValues(final String endnode, final int presetNumber, final String payload, ResponseObject<String> callBack);

    /**
     * customPost and customPut take an arbitrary path instead of one of the constants above, so
     * the caller is responsible for its form.
     */
    public abstract void customPost(final String path, final Map<String, Object> body, ResponseObject<String> callBack, boolean async);

    public abstract void customPut(final String path, final Map<String, Object> body, ResponseObject<String> callBack, boolean async);

    /**
     * Declared last and separate from the Notifications group, yet it takes the same callback and
     * async pair as the read calls above.
     */
    public abstract void getNotif(ResponseObject<String> callBack, boolean async);
}
