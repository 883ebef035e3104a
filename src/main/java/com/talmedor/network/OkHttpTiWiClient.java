/*
 * Sends the app's REST calls through OkHttp and reports each outcome to a ResponseObject callback.
 * Public API methods build a path under the inherited domain and, where needed, a JSON body
 * serialized with Constants.gson, then call the get, post, put or delete helper. Each helper
 * builds the Request with its headers and runs makeAsyncRequest when callApikey is true or
 * makeSyncRequest when it is false. Both handlers parse the reply as a JSON map and pass
 * serialized result data to success, or error text and status codes to failed. One OkHttpClient
 * and one cookie manager serve every call.
 */
package com.talmedor.network;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.talmedor.Constants;
import com.talmedor.models.ResponseObject;
import com.talmedor.models.TiWiTrigger;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OkHttpTiWiClient extends TiwiClient {

    private final String TAG = "OkHttpTiWiClient";
    /**
     * Media type given to each JSON request body built by post, put and performSingleSignOn.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Single client shared by every request; its cookie handler is the cookieManager field, so the
     * two must be replaced together, as setCookieManager does.
     */
    private OkHttpClient client;

    public OkHttpTiWiClient() {
        client = new OkHttpClient();
        cookieManager = new CookieManager();
        // ACCEPT_ALL stores every cookie a response sets, such as a session cookie from /login,
        // and the client sends it back on later requests to matching URLs.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
    }

    @Override
    public void setCookieManager(CookieManager cookieManager) {
        // Both assignments are needed: changing only the field would leave the client still
        // reading and writing the old cookie store.
        this.cookieManager = cookieManager;
        client.setCookieHandler(cookieManager);
    }

    /**
     * Hands out the shared client, so any other code that uses it shares the same cookie handler
     * as these requests.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /*----------------------------------------------------------------
     *                    ACCOUNT MANAGEMENT
     *----------------------------------------------------------------*/

    @Override
    public void login(String username, String password, ResponseObject<String> callback, boolean callApikey) {
        // Serialized as a JSON object with username and password keys; key order follows HashMap
        // iteration and is not fixed.
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("username", username);
        credentials.put("password", password);
        String body = Constants.gson.toJson(credentials);
        // Passes false for apikeyHeader, so no x-tc-apikey header is added; the request is the
        // same as the four-argument post would build.
        post("/login", body, callback, callApikey, false);
    }

    @Override
    public void logout(ResponseObject<String> callback, boolean callApikey) {
        get("/logout", callback, callApikey);
    }

    @Override
    public void signup(String username, String password, ResponseObject<String> callback, boolean callApikey) {
        Map<String, Object> credentials = new HashMap<>();
        // The username is sent under the varName key here, while login sends it under username.
        credentials.put("varName", username);
        credentials.put("password", password);
        String body = Constants.gson.toJson(credentials);
        post("/signup", body, callback, callApikey);
    }

    @Override
    public void forgotPassword(String username, ResponseObject<String> callback, boolean callApikey) {
        Map<String, Object> resetRequest = new HashMap<>();
        // The username argument is sent as the email field of the reset body.
        resetRequest.put("email", username);
        String body = Constants.gson.toJson(resetRequest);
        post("/password-reset", body, callback, callApikey, false);
    }

    @Override
    public void getUser(ResponseObject<String> callback, boolean callApikey) {
        get("/user", callback, callApikey);
    }

    @Override
    public void updateUser(Map<String, Object> map, ResponseObject<String> callback, boolean callApikey) {
        // The whole map is serialized as the body, so only the keys the caller puts in it are
        // sent.
        put("/user", Constants.gson.toJson(map), callback, callApikey);
    }


    /*----------------------------------------------------------------
     *                    DEVICE MANAGEMENT
     *----------------------------------------------------------------*/
    @Override
    public void getEndnodes(ResponseObject<String> callback, boolean callApikey) {
        get("/devices", callback, callApikey);
    }

    @Override
    public void getEndnode(String endnodeId, ResponseObject<String> callback, boolean callApikey) {
        get("/devices/" + endnodeId, callback, callApikey);
    }

    @Override
    public void createEndnode(String varName, String pin, ResponseObject<String> callback, boolean callApikey) {
        // Registers a device by PUTting its varName and pin to /auth-selectors rather than to
        // /devices; deleteEndnode removes it through the same collection.
        Map<String, Object> selector = new HashMap<>();
        selector.put("varName", varName);
        selector.put("pin", pin);
        put("/auth-selectors", Constants.gson.toJson(selector), callback, callApikey);
    }

    @Override
    public void updateEndnode(String varName, Map<String, Object> endnodeMap, ResponseObject<String> callback, boolean callApikey) {
        put("/devices/" + varName, Constants.gson.toJson(endnodeMap), callback, callApikey);
    }

    @Override
    public void deleteEndnode(String varName, ResponseObject<String> callback, boolean callApikey) {
        delete("/auth-selectors/" + varName, callback, callApikey);
    }


    /*----------------------------------------------------------------
     *                    TRIGGER MANAGEMENT
     *----------------------------------------------------------------*/
    @Override
    public void getTriggers(ResponseObject<String> callback, boolean callApikey) {
        get("/tti/triggers", callback, callApikey);
    }

    /**
     * Uses the /triggers collection with a groupby query on targetVarName, not the /tti/triggers
     * path that getTriggers uses.
     */
    @Override
    public void getTriggersGrouped(ResponseObject<String> callback, boolean callApikey) {
       get("/triggers?groupby=targetVarName", callback, callApikey);
    }

    @Override
    public void addTrigger(Map<String, Object> triggerMap, ResponseObject<String> callback, boolean callApikey) {
        // A map that fails TiWiTrigger.confirmsToSchema never reaches the network: failed is
        // called at once on the calling thread, even when callApikey asks for an async request.
        if (TiWiTrigger.confirmsToSchema(triggerMap)) {
            post("/triggers", Constants.gson.toJson(triggerMap), callback, callApikey);
        } else {
            callback.failed("Missing Required Fields in Map");
        }
    }

    @Override
    public void deleteTrigger(String triggerId, ResponseObject<String> callback, boolean callApikey) {
        delete("/triggers/" + triggerId, callback, callApikey);
    }

    @Override
    public void subscribeToTrigger(String triggerId, boolean subType, ResponseObject<String> callback, boolean callApikey) {
        // true selects the subscribe/all path and false the unsubscribe/all path, so
        // subscribeToTrigger(id, false) sends the same GET as unsubscribeToTrigger(id).
        if(subType) {
            get("/triggers/" + triggerId + "/subscribe/all", callback, callApikey);
        } else {
            get("/triggers/" + triggerId + "/unsubscribe/all", callback, callApikey);
        }

    }


    @Override
    public void unsubscribeToTrigger(String triggerId, ResponseObject<String> callback, boolean callApikey) {
        get("/triggers/" + triggerId + "/unsubscribe/all", callback, callApikey);
    }
    /**
     * NOTIFICATIONS
     **/
    @Override
    public void getSubscriptions(ResponseObject<String> callback, boolean callApikey) {
        get("/subscriptions", callback, callApikey);
    }

    @Override
    public void addSubscription(Map<String, Object> subscriptionMap, ResponseObject<String> callback, boolean callApikey) {
        String body = Constants.gson.toJson(subscriptionMap);
        post("/subscriptions", body, callback, callApikey);
    }

    /**
     * Fetches one fixed page, skip 0 and limit 20 sorted by -createdDate; targetVarName is
     * concatenated into the query as given.
     */
    @Override
    public void getMessages(String targetVarName, ResponseObject<String> callback, boolean callApikey) {
        get("/tti/activity-log?targetvarname=" + targetVarName + "&skip=0&limit=20&sort=-createdDate", callback, callApikey);
    }


    @Override
    public void unQueueMessage(String msgSubscriptionId, ResponseObject<String> callback, boolean callApikey) {
        get("/messages/unqueue/" + msgSubscriptionId, callback, callApikey);
    }

    @Override
    public void queueMessage(String msgSubscriptionId, ResponseObject<String> callback, boolean callApikey) {
        get("/messages/queue/" + msgSubscriptionId, callback, callApikey);
    }

    @Override
    public void deleteMessage(String timeStamp, ResponseObject<String> callback, boolean callApikey) {
        delete("/notifications/" + timeStamp, callback, callApikey);
    }

    @Override
    public void deleteMessages(String targetVarName, ResponseObject<String> callback, boolean callApikey) {
        // The targetvarname query scopes the delete under notifications/all to one target.
        delete("/notifications/all?targetvarname=" + targetVarName, callback, callApikey);
    }

    @Override
    public void deleteEmailNotif(String varName, ResponseObject<String> callback, boolean callApikey) {
        delete("/notif-delivery/email/" + varName, callback, callApikey);
    }

    /*----------------------------------------------------------------
     *                          MISC
     *----------------------------------------------------------------*/
    @Override
    public void getConfig(ResponseObject<String> callback, boolean callApikey) {
        get("/config", callback, callApikey);
    }

    @Override
    public void getNotif(ResponseObject<String> callback, boolean callApikey) {
        get("/notif-delivery", callback, callApikey);
    }

    @Override
    public void postAction(String targetVarName, String actionName, Object actionValue, ResponseObject<String> callback, boolean callApikey) {
        // Builds {"path": targetVarName, "params": {actionName: actionValue}}; for example
        // ("door1", "open", true) gives {"path":"door1","params":{"open":true}}. Raw Map types let
        // params hold any value Gson can serialize.
        Map map = new HashMap();
        Map params = new HashMap();
        map.put("path", targetVarName);
        params.put(actionName, actionValue);
        map.put("params", params);

        if (Constants.DEBUG) Log.d(TAG, "POST ACTION");
        if (Constants.DEBUG) Log.d(TAG, map.toString());
        post("/action", Constants.gson.toJson(map), callback, callApikey);
    }

    @Override
    public void customPost(String endPoint, Map<String, Object> body, ResponseObject<String> callback, boolean callApikey) {
        // endPoint is appended to domain with no separator, so it must begin with a slash, as the
        // fixed paths in this class do.
        post(endPoint, Constants.gson.toJson(body), callback, callApikey);
    }

    @Override
    public void customPut(String endPoint, Map<String, Object> body, ResponseObject<String> callback, boolean callApikey) {
        put(endPoint, Constants.gson.toJson(body), callback, callApikey);
    }


    /*----------------------------------------------------------------
     *                    REQUEST METHODS
     *----------------------------------------------------------------*/

    // callApikey = true enqueues the request; false executes it on the calling thread.
    public void get(final String endPoint, final ResponseObject<String> callback, boolean callApikey) {
        // Each GET carries x-tc-transform tti-app and x-tc-transformversion 0.2; post and put send
        // only the first, and delete sends neither.
        if (Constants.DEBUG) Log.d(TAG, "GET " + domain + endPoint);
        try {
            Request request = new Request.Builder()
                    .url(domain + endPoint)
                    .addHeader("x-tc-transform", "tti-app")
                    .addHeader("x-tc-transformversion", "0.2")
                    .build();
            if (!callApikey) {
                makeSyncRequest(request, callback);
            } else {
                makeAsyncRequest(request, callback);
            }
        } catch (IllegalArgumentException e) {
            // A URL that Request.Builder rejects throws IllegalArgumentException; it is only
            // printed here, so the callback is never called for that request.
            e.printStackTrace();
        }
    }

    /**
     * Same headers as get, but always asynchronous and delivered as raw bytes rather than parsed
     * JSON; getLegacyList is its only caller here.
     */
    private void getFile(final String endPoint, final ResponseObject<byte[]> callback) {
        if (Constants.DEBUG) Log.d(TAG, "GET " + domain + endPoint);
        try {
            Request request ;
            request = new Request.Builder()
                        .url(domain + endPoint)
                        .addHeader("x-tc-transform", "tti-app")
                        .addHeader("x-tc-transformversion", "0.2")
                        .build();
            makeFileRequest(request, callback);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void makeFileRequest(Request request, final ResponseObject<byte[]> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (Constants.DEBUG) Log.d(TAG, "REQUEST " + request.method() + " " + request.urlString() + " FAILED WITH " + e.getMessage());
                if (callback != null)
                    callback.failed(e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The bytes are read and passed to success whatever the status code, so an error
                // reply also arrives through success.
                byte[] file = response.body().bytes();
                try {
                    if (callback != null)
                        callback.success(file);
                } catch(Exception e) {
                    // An exception thrown inside the caller's success handler is turned into
                    // failed, so one response can reach both callback methods.
                    callback.failed(e.getMessage());
                }
            }
        });
    }

    private void post(String endPoint, String body, final ResponseObject<String> callback, boolean callApikey) {
        post(endPoint, body, callback, callApikey, false);
    }

    /**
     * apikeyHeader adds x-tc-apikey with the inherited apikey value; every caller in this class
     * passes false, so the header is not sent from here.
     */
    private void post(String endPoint, String body, final ResponseObject<String> callback, boolean callApikey, boolean apikeyHeader) {
        if (Constants.DEBUG) Log.d(TAG, "POST " + domain + endPoint);
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request.Builder builder = new Request.Builder()
                .url(domain + endPoint)
                .post(requestBody)
                .addHeader("x-tc-transform", "tti-app");
        if (apikeyHeader)
            builder.addHeader("x-tc-apikey", apikey);
        Request request = builder.build();
        if (!callApikey) {
            makeSyncRequest(request, callback);
        } else {
            makeAsyncRequest(request, callback);
        }
    }



    /**
     * Public, unlike post and delete, so other code can issue a PUT with a prebuilt JSON string.
     */
    public void put(String endPoint, String body, final ResponseObject<String> callback, boolean callApikey) {
        if (Constants.DEBUG) Log.d(TAG, "PUT " + domain + endPoint);
        RequestBody requestBody = RequestBody.create(JSON, body);
        Request request = new Request.Builder()
                .url(domain + endPoint)
                .put(requestBody)
                .addHeader("x-tc-transform", "tti-app")
                .build();
        if (!callApikey) {
            makeSyncRequest(request, callback);
        } else {
            makeAsyncRequest(request, callback);
        }
    }

    private void delete(String endPoint, final ResponseObject<String> callback, boolean callApikey) {
        if (Constants.DEBUG) Log.d(TAG, "Delete URL: " + domain + endPoint);
        Request request = new Request.Builder()
                .url(domain + endPoint)
                .delete()
                .addHeader("x-tc-platform", "android")
                .build();
        if (!callApikey) {
            makeSyncRequest(request, callback);
        } else {
            makeAsyncRequest(request, callback);
        }
    }


    /**
     * Enqueues the call on OkHttp's background threads; both callback methods also run there, not
     * on the Android main thread, so callers must switch threads before touching views.
     */
    private void makeAsyncRequest(Request request, final ResponseObject<String> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (Constants.DEBUG) Log.d(TAG, "REQUEST " + request.method() + " " + request.urlString() + " FAILED WITH " + e.getMessage());
                if (callback != null)
                    callback.failed(e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // string() reads the whole body at once; it is parsed below first as a JSON object
                // and, on a syntax error, as a JSON array.
                String responseText = response.body().string();
                try {
                    Map map = Constants.gson.fromJson(responseText, Map.class);

                    if (callback != null) {
                        if (Constants.DEBUG) Log.d(TAG, "Response Code: " + response.code());
                        // The && short-circuits, so a 200 always takes the success path whatever
                        // the body says. A non-200 fails only when isError holds: 400 with
                        // {"result":"bad"} calls failed("bad"), while 404 with {"message":"gone"}
                        // and no err or result still calls success with the message serialized as
                        // a JSON string.
                        if (response.code() != 200 && isError(map)) {
                            // A null map means the body was empty or the JSON literal null, so
                            // only the status code can be reported.
                            if (map != null) {
                                Object res = map.get("result");
                                if (Constants.DEBUG) Log.d("OKhttp", "ResponseObject: " + String.valueOf(res));
                                // A map with err true but no result reports the status code
                                // instead of a message.
                                callback.failed(res != null ? res.toString() : Integer.toString(response.code()));
                            } else
                                callback.failed(Integer.toString(response.code()));
                        } else {
                            // A non-null map serializes its value back to JSON for success; with a
                            // null map a 200 reports the text 200.
                            if (map != null) {
                                if (Constants.DEBUG) Log.d("OKhttp", "ResponseJson: " + responseText);
                                // When result is absent the message value is serialized instead;
                                // if that is absent too, Gson writes the text null.
                                if(map.containsKey("result"))
                                    callback.success(Constants.gson.toJson(map.get("result")));
                                else
                                    callback.success(Constants.gson.toJson(map.get("message")));
                            } else if (response.code() == 200)
                                callback.success(Integer.toString(response.code()));
                            else {
                                if (Constants.DEBUG) Log.d("OKhttp", "JSON Response: " + responseText);
                                callback.failed(Integer.toString(response.code()));
                            }
                        }
                    }
                } catch (JsonSyntaxException e) {
                    // Reached when the body is valid JSON but not an object, such as an array, or
                    // is not JSON at all.
                    if (callback != null) {
                        if (responseText.isEmpty()) callback.failed(e.getMessage());
                        else
                        {
                            try {
                                if (Constants.DEBUG)
                                    Log.d(TAG, "Type: " + new TypeToken<List<Map<?, ?>>>() {
                                    }.getType().toString());
                                // Second attempt reads the body as a list of objects; the parsed
                                // list only decides the branch, and the raw text is what reaches
                                // the callback.
                                List map = Constants.gson.fromJson(responseText, new TypeToken<List<Map<?, ?>>>() {
                                }.getType());
                                // For an array, a non-200 sends the raw text to failed and a 200
                                // sends it unchanged to success, so arrays are not unwrapped the
                                // way result values are.
                                if (response.code() != 200) {
                                    if (map != null) {
                                        callback.failed(responseText);
                                    } else
                                        callback.failed(Integer.toString(response.code()));
                                } else
                                    callback.success(responseText);
                            } catch (com.google.gson.JsonSyntaxException e1) {
                                if (Constants.DEBUG)
                                    Log.d(TAG, "JSON Syntax Exception: " + responseText);
                                e1.printStackTrace();
                                // A body that is neither a JSON object nor an array of objects,
                                // such as plain text, ends here with the raw text as the failure,
                                // even on a 200.
                                callback.failed(responseText);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the whole body is read. Unlike makeAsyncRequest it
     * serializes only result on success, with no message fallback, so a 200 with {"message":"ok"}
     * yields success("null"); a non-object body fails with the Gson error text and is not retried
     * as an array.
     */
    private void makeSyncRequest(Request request, final ResponseObject<String> callback) {
        try {
            Response response = client.newCall(request).execute();
            String responseText = response.body().string();
            try {
                Map map = Constants.gson.fromJson(responseText, Map.class);
                if(callback != null) {
                    if (response.code() != 200 && isError(map)) {
                        // A map with err true but no result passes null to failed rather than the
                        // status code.
                        if (map != null)
                            callback.failed(map.get("result") != null ? map.get("result").toString() : null);
                        else
                            callback.failed(Integer.toString(response.code()));
                    } else {
                        callback.success(map != null ? Constants.gson.toJson(map.get("result")) : Integer.toString(response.code()));
                    }
                }
            } catch (com.google.gson.JsonSyntaxException e) {
                if (callback != null) callback.failed(e.getMessage());
            }
        } catch (IOException e) {
            // Connection and read errors surface as failed with the exception message; nothing is
            // retried.
            if (callback != null) callback.failed(e.getMessage());
        }
    }

    private boolean isError(Map map) {
        // True for a null map, for err equal to Boolean true (the string "true" does not count),
        // or for any non-null result; callers consult it only for non-200 codes.
        return (map == null || ((map.get("err") != null && map.get("err").equals(true))) || map.get("result") != null);
    }

    /**
     * Sends the same GET as getTriggers.
     */
    @Override
    public void getTriggerProcessed(final ResponseObject<String> callback, boolean callApikey) {
        get("/tti/triggers", callback, callApikey);
    }

    @Override
    public void getServerDeviceList(final ResponseObject<String> callback, boolean callCloudApi) {

    }



    @Override
    public void command(String json, ResponseObject<String> callback) {
        // Posts the caller's JSON string unchanged to /tti/gdo-command, always asynchronously.
        post("/tti/gdo-command", json, callback, true);
    }

    @Override
    public void getInvites(String varName, ResponseObject<String> callback) {
        get("/tti/devices/" + varName + "/invites", callback, true);
    }

    @Override
    public void getUserInvites(ResponseObject<String> callback) {
        get("/tti/user/invites", callback, true);
    }

    @Override
    public void acceptUserInvite(String varName, ResponseObject<String> callback) {
        // new JSONObject().toString() gives {}, so the PUT carries an empty JSON object as its
        // body.
        put("/tti/user/" + varName + "/invites", new JSONObject().toString(), callback, true);
    }

    @Override
    public void declineInvite(String varName, ResponseObject<String> callback) {
        delete("/tti/user/" + varName + "/invites", callback, true);
    }

    @Override
    public void acceptInvitePin(String json, ResponseObject<String> callback) {
        put("/tti/user/invites", json, callback, true);
    }

    @Override
    public void inviteUser(String varName, String json, ResponseObject<String> callback) {
        post("/tti/devices/" + varName + "/invites", json, callback, true);
    }

    @Override
    public void removeUser(String varName, String json, ResponseObject<String> callback) {
        // The json string goes into the inviteList query parameter as given, not into a body; this
        // DELETE sends no body.
        delete("/tti/devices/" + varName + "/invites?inviteList=" + json, callback, true);
    }

    @Override
    public void getLegacyList(ResponseObject<byte[]> callback) {
        getFile("/tti/firmware/legacy-list", callback);
    }

    @Override
    public void putSetPointState(String varName, String json, ResponseObject<String> callback) {
        put("/tti/triggers/" + varName, json, callback, true);
    }

    @Override
    public void putDoorOpenAfterState(String varName, String json, ResponseObject<String> callback) {
        // Builds the trigger id by prefix: varName abc gives /tti/triggers/GDO.DoorOpenAfter.abc.
        // The door-open-longer and motion-sensor setters follow the same pattern with their own
        // prefixes, while putSetPointState and putCameraMotionDetectValues use varName as the
        // whole id.
        put("/tti/triggers/GDO.DoorOpenAfter." + varName, json, callback, true);
    }

    @Override
    public void putDoorOpenLongerState(String varName, String json, ResponseObject<String> callback) {
        put("/tti/triggers/GDO.DoorOpenLongerThan." + varName, json, callback, true);
    }

    @Override
    public void putCameraMotionDetectValues(String varName, String json, ResponseObject<String> callback) {
        put("/tti/triggers/" + varName, json, callback, true);
    }

    @Override
    public void putMotionDetectValues(String varName, String json, ResponseObject<String> callback) {
        put("/tti/triggers/GDO.MotionSensor." + varName, json, callback, true);
    }

    @Override
    public void putPresetPositionValues(String varName, int doorIndex, String json, ResponseObject<String> callback) {
        // doorIndex picks the attribute group: varName d1 with doorIndex 2 gives
        // /attributes/d1/garageDoor_2/presetPosition.
        put("/attributes/" + varName +"/garageDoor_" + doorIndex + "/presetPosition", json, callback, true);
    }

    @Override
    public void putLightTimerValues(String varName, int lightIndex, String json, ResponseObject<String> callback) {
        // lightIndex works the same way under garageLight_; this log line is written whatever
        // Constants.DEBUG is.
        Log.d(TAG, "putLightTimerValues - EndPoint: api/attributes/" + varName +"/garageLight_" + lightIndex + "/lightTimer");
        put("/attributes/" + varName +"/garageLight_" + lightIndex + "/lightTimer", json, callback, true);
    }

    @Override
    public void addCordReelModule(String json, ResponseObject<String> callback) {
        // addCordReelModule and removeModule send the same PUT to /rpc; only the caller's JSON
        // tells them apart.
        put("/rpc", json, callback, true);
    }

    @Override
    public void removeModule(String json, ResponseObject<String> callback) {
        put("/rpc", json, callback, true);
    }

    @Override
    public void addLog(String json, ResponseObject<String> callback) {
        post("/tti/app-debug-logs", json, callback, true);
    }

    @Override
    public void addRegistration(Map<String, Object> map, ResponseObject<String> callback) {
        String registrationJson = Constants.gson.toJson(map);
        if (Constants.DEBUG) Log.d(TAG, "addRegistration: " + registrationJson);
        // The registration map is posted to /notif-delivery, the collection that getNotif reads
        // and deleteEmailNotif deletes from.
        post("/notif-delivery", registrationJson, callback, true);
    }

    @Override
    public void changePassword(String json, ResponseObject<String> callback) {
        put("/users/password", json, callback, true);
    }

    @Override
    public void updateUserName(String json, ResponseObject<String> callback) {
        put("/user-name", json, callback, true);
    }

    @Override
    public void getActivityLog(ResponseObject<String> callback, boolean callApikey) {
        get("/notifications", callback, callApikey);
    }

    @Override
    public void requestCameraSSOToken(ResponseObject<String> callback, boolean callApikey) {
        get("/auth/session-token", callback, callApikey);
    }

    @Override
    public void performSingleSignOn(String json, ResponseObject<String> callback) {
        if (Constants.DEBUG) Log.d(TAG, "POST https://camera-gateway.example/v1/brand/account/sso");
        Request request;
        RequestBody body = RequestBody.create(JSON, json);
        // Bypasses domain and the x-tc headers: the URL comes from the gdo.sso system property,
        // falling back to the fixed default, and the call is always asynchronous.
        request = new Request.Builder()
                .url(System.getProperty("gdo.sso", "https://camera-gateway.example/v1/brand/account/sso"))
                .post(body)
                .build();
        makeAsyncRequest(request, callback);
    }
}
