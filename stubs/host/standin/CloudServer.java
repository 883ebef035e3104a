/*
 * Stand-in for the vendor's cloud service, the server that commands garage-door openers, as the
 * app's client com.talmedor speaks to it: HTTP under /api (JSON envelope {"result": ...}, errors
 * as non-200 {"err": true, "result": "message"}, a session cookie set by /login) and the JSON-RPC
 * WebSocket /api/wsrpc (srvWebSocketAuth, wskSubscribe, gdoModuleCommand, srvResetMasterUnit,
 * pushes of wskAttributeUpdateNtfy). A plain stand-in built on okhttp's mockwebserver, on
 * 127.0.0.1 at a random port, started in-process by the tests and the device shell. Every answer
 * is computed from CloudState, whose initial state comes from stubs/host/seed.json.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CloudServer {

    private static final String COOKIE = "tdsession";
    private static final Logger QUIET = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final CloudState state;
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final AtomicInteger pushes = new AtomicInteger();

    private CloudServer(JsonObject seed) {
        state = new CloudState(seed, this::push);
    }

    /** Starts the stand-in on 127.0.0.1 with the state read from the seed file. */
    public static CloudServer start(String seedPath) throws IOException {
        QUIET.setLevel(Level.WARNING);
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        CloudServer cloud = new CloudServer(JsonParser.parseString(seed).getAsJsonObject());
        cloud.server.setDispatcher(cloud.new Http());
        cloud.server.start(InetAddress.getByName("127.0.0.1"), 0);
        return cloud;
    }

    public void shutdown() throws IOException {
        state.shutdown();
        for (Connection c : connections) c.socket.close(1001, "Server shutting down");
        server.shutdown();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/api";
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/api/wsrpc";
    }

    /** An attribute's value as text ("1", "true", ...), or null if the device has no such attribute. */
    public String attribute(String varName, String module, String attribute) {
        return state.attribute(varName, module, attribute);
    }

    /** Sets an attribute as the opener would report it, and pushes the change to subscribers. */
    public void setAttribute(String varName, String module, String attribute, Object value) {
        state.setAttribute(varName, module, attribute, new Gson().toJsonTree(value));
    }

    /** An opener in set-up mode registers itself; a user then attaches it with the PIN. */
    public void registerUnit(String varName, String deviceType, String regPin) {
        state.registerUnit(varName, deviceType, regPin, "1.0.0", null, true);
    }

    /** An opener that joined its network connects with the auth info the phone set: it comes online. */
    public void unitConnected(String varName, String deviceType, String regPin, String apiKey, String appVersion) {
        state.unitConnected(varName, deviceType, regPin, apiKey, appVersion);
    }

    /** The PIN sent to an invited e-mail, or null. */
    public String invitePin(String varName, String email) {
        return state.invitePin(varName, email);
    }

    /** The account (user varName) a camera single sign-on token was issued to, or null. */
    public String ssoTokenOwner(String token) {
        return state.ssoTokenOwner(token);
    }

    /** The bodies the app posted to /tti/app-debug-logs, oldest first. */
    public List<String> debugLogs() {
        return state.debugLogs();
    }

    /** A camera module has read a network off the phone's screen: it joins it (if the network takes its passphrase) and logs in. */
    public void cameraScanned(String varName, String module, String ssid, boolean joins) {
        state.cameraScanned(varName, module, ssid, joins);
    }

    /** The account's notification deliveries, each as "service token". */
    public List<String> deliveries(String account) {
        return state.deliveries(account);
    }

    /** How many sessions the account has open. */
    public int sessionCount(String account) {
        return state.sessionCount(account);
    }

    /** The account's user object as served (name, options), or null. */
    public JsonObject user(String email) {
        return state.user(email);
    }

    /** Whether the e-mail and password log in. */
    public boolean logsIn(String email, String password) {
        try {
            return state.login(email, password) != null;
        } catch (CloudState.Refusal r) {
            return false;
        }
    }


    /** How many wskAttributeUpdateNtfy frames were sent to sockets so far. */
    public int pushCount() {
        return pushes.get();
    }

    private void push(String varName, JsonObject changes) {
        String topic = varName + ".wskAttributeUpdateNtfy";
        JsonObject params = changes.deepCopy();
        params.addProperty("topic", topic);
        for (Connection c : connections) if (c.topics.contains(topic)) c.send(params);
    }

    /* ---------------------------------- HTTP ---------------------------------- */

    private static MockResponse json(int code, JsonObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse ok(Object result) {
        JsonObject body = new JsonObject();
        body.add("result", result instanceof JsonElement ? (JsonElement) result : new Gson().toJsonTree(result));
        return json(200, body);
    }

    private static MockResponse error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("err", true);
        body.addProperty("result", message);
        return json(code, body);
    }

    private static String cookie(RecordedRequest request) {
        String header = request.getHeader("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
        }
        return null;
    }

    private final class Http extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getPath();
            Map<String, String> query = new HashMap<>();
            int q = path.indexOf('?');
            if (q >= 0) {
                for (String pair : path.substring(q + 1).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                path = path.substring(0, q);
            }
            if (!path.startsWith("/api/")) return error(404, "Not found");
            String route = request.getMethod() + " " + path.substring(4);
            String session = cookie(request);
            CloudState.Account user = state.session(session);
            if (route.equals("GET /wsrpc")) return new MockResponse().withWebSocketUpgrade(new Connection(user));
            try {
                String text = request.getBody().readUtf8();
                JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                return answer(route, query, body, text, session, user);
            } catch (CloudState.Refusal r) {
                return error(r.code, r.getMessage());
            } catch (RuntimeException e) {
                return error(400, "Bad request: " + e.getMessage());
            }
        }
    }

    private static String[] match(String route, String pattern) {
        String[] have = route.split("/"), want = pattern.split("/");
        if (have.length != want.length) return null;
        String[] args = new String[want.length];
        int n = 0;
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) args[n++] = have[i];
            else if (!want[i].equals(have[i])) return null;
        }
        return Arrays.copyOf(args, n);
    }

    private static String str(JsonObject body, String key) {
        return body.has(key) ? body.get(key).getAsString() : null;
    }

    private MockResponse answer(String route, Map<String, String> query, JsonObject body, String text,
                                String session, CloudState.Account user) {
        switch (route) {
            case "POST /login":
            case "POST /signup": {
                CloudState.Account a = route.equals("POST /login")
                        ? state.login(str(body, "username"), str(body, "password"))
                        : state.signup(str(body, "varName"), str(body, "password"));
                return ok(a.user).setHeader("Set-Cookie", COOKIE + "=" + state.newSession(a) + "; Path=/");
            }
            case "POST /password-reset":
                state.passwordReset(str(body, "email"));
                return ok(true);
            case "GET /config": {
                JsonObject app = new JsonObject();
                app.addProperty("deviceImageUrl", apiUrl() + "/images/");
                JsonObject config = new JsonObject();
                config.add("app", app);
                return ok(config);
            }
            case "GET /tti/firmware/legacy-list":
                return new MockResponse().setHeader("Content-Type", "text/plain").setBody(state.legacyList);
            case "POST /tti/app-debug-logs":
                state.addDebugLog(text);
                return ok(true);
        }
        if (user == null) return error(401, "Not logged in");
        String[] a;
        switch (route) {
            case "GET /logout":
                state.logout(session);
                return ok(true);
            case "GET /user":
                return ok(user.user);
            case "PUT /user":
                return ok(state.updateUser(user, body));
            case "PUT /user-name":
                state.changeEmail(user, str(body, "userName"), str(body, "password"));
                return ok(true);
            case "PUT /users/password":
                state.changePassword(user, str(body, "password"), str(body, "currentPassword"));
                return ok(true);
            case "GET /devices":
                return ok(state.devices(user));
            case "PUT /auth-selectors":
                return ok(state.attachByPin(user, str(body, "varName"), str(body, "pin")));
            case "GET /tti/triggers":
                return ok(state.triggers(user));
            case "GET /tti/user/invites":
                return ok(state.userInvites(user));
            case "PUT /tti/user/invites":
                state.acceptPin(user, str(body, "pin"));
                return ok(true);
            case "GET /notif-delivery":
                return ok(state.deliveries(user));
            case "POST /notif-delivery":
                state.addDelivery(user, body);
                return ok(true);
            case "GET /tti/activity-log":
                return ok(state.activity(user, query.get("targetvarname"),
                        Integer.parseInt(query.getOrDefault("skip", "0")), Integer.parseInt(query.getOrDefault("limit", "20"))));
            case "DELETE /notifications/all":
                state.clearActivity(user, query.get("targetvarname"));
                return ok(true);
            case "GET /auth/session-token":
                return ok(state.ssoToken(user));
            case "POST /tti/gdo-command":
                state.command(user, body.getAsJsonObject("params"));
                return ok(true);
            case "PUT /rpc": {
                JsonObject p = body.getAsJsonObject("params");
                if ("srvAddModule".equals(str(body, "method")))
                    state.addModule(user, str(p, "varName"), p.get("moduleType").getAsInt(), p.get("portId").getAsInt());
                else if ("srvRemoveModule".equals(str(body, "method")))
                    state.removeModule(user, str(p, "varName"), p.get("portId").getAsInt());
                else return error(404, "Unknown method");
                return ok(true);
            }
        }
        if ((a = match(route, "GET /devices/*")) != null) return ok(state.device(user, a[0]));
        if ((a = match(route, "PUT /devices/*")) != null) return ok(state.updateDevice(user, a[0], body));
        if ((a = match(route, "DELETE /auth-selectors/*")) != null) {
            state.removeDevice(user, a[0]);
            return ok(true);
        }
        if ((a = match(route, "GET /triggers/*/*/all")) != null && (a[1].equals("subscribe") || a[1].equals("unsubscribe"))) {
            state.subscribe(user, a[0], a[1].equals("subscribe"));
            return ok(true);
        }
        if ((a = match(route, "PUT /tti/triggers/*")) != null) {
            state.putTrigger(user, a[0], body.get("value"));
            return ok(true);
        }
        if ((a = match(route, "PUT /attributes/*/*/*")) != null) {
            state.setAttribute(user, a[0], a[1], a[2], body.get("value"));
            return ok(true);
        }
        if ((a = match(route, "GET /tti/devices/*/invites")) != null) return ok(state.invites(user, a[0]));
        if ((a = match(route, "POST /tti/devices/*/invites")) != null)
            return ok(state.invite(user, a[0], body.getAsJsonObject("inviteList")));
        if ((a = match(route, "DELETE /tti/devices/*/invites")) != null) {
            state.uninvite(user, a[0], query.get("inviteList"));
            return ok(true);
        }
        if ((a = match(route, "PUT /tti/user/*/invites")) != null) {
            state.acceptInvite(user, a[0]);
            return ok(true);
        }
        if ((a = match(route, "DELETE /tti/user/*/invites")) != null) {
            state.declineInvite(user, a[0]);
            return ok(true);
        }
        if ((a = match(route, "DELETE /notif-delivery/email/*")) != null) {
            state.deleteEmailDelivery(user, a[0]);
            return ok(true);
        }
        return error(404, "Not found");
    }

    /* ---------------------------------- WebSocket ---------------------------------- */

    /** One app connection: the account it is signed in as, and the topics it subscribed to. */
    private final class Connection extends WebSocketListener {
        private volatile CloudState.Account user;
        private final Set<String> topics = ConcurrentHashMap.newKeySet();
        private WebSocket socket;

        Connection(CloudState.Account user) {
            this.user = user;
        }

        void send(JsonObject params) {
            JsonObject frame = new JsonObject();
            frame.addProperty("jsonrpc", "2.0");
            frame.addProperty("method", "wskAttributeUpdateNtfy");
            frame.add("params", params);
            if (socket.send(frame.toString())) pushes.incrementAndGet();
        }

        private void reply(JsonElement id, JsonElement result, String error) {
            JsonObject frame = new JsonObject();
            frame.addProperty("jsonrpc", "2.0");
            frame.add("id", id);
            if (error == null) frame.add("result", result);
            else {
                JsonObject e = new JsonObject();
                e.addProperty("code", -32000);
                e.addProperty("message", error);
                frame.add("error", e);
            }
            socket.send(frame.toString());
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            connections.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject m;
            try {
                m = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException notJson) {
                return; // the client's "pong" keep-alive text
            }
            String method = m.has("method") ? m.get("method").getAsString() : "";
            JsonObject p = m.has("params") ? m.getAsJsonObject("params") : new JsonObject();
            JsonElement id = m.get("id");
            try {
                switch (method) {
                    case "srvWebSocketAuth": {
                        CloudState.Account a = state.socketAuth(str(p, "varName"), str(p, "apiKey"));
                        if (a != null) user = a;
                        reply(id, new JsonPrimitive(a != null), a != null ? null : "Bad credentials");
                        break;
                    }
                    case "wskSubscribe": {
                        String topic = str(p, "topic");
                        String varName = topic.substring(0, topic.lastIndexOf('.'));
                        if (!state.canSee(user, varName)) throw new CloudState.Refusal(404, "No such device");
                        topics.add(topic);
                        if (!state.online(varName)) break;
                        JsonObject seen = new JsonObject();
                        seen.add("masterUnit.lastSeen", CloudState.stamped(new JsonPrimitive(System.currentTimeMillis())));
                        seen.addProperty("topic", topic);
                        send(seen);
                        break;
                    }
                    case "wskUnsubscribe":
                        topics.remove(str(p, "topic"));
                        break;
                    case "wskClearSubscriptions":
                        topics.clear();
                        break;
                    case "gdoModuleCommand":
                        state.command(user, p);
                        break;
                    case "srvResetMasterUnit":
                        state.resetUnit(str(p, "varName"), str(p, "deviceTypeVarName"), str(p, "regPin"), str(p, "appVersion"), str(p, "apiKey"));
                        break;
                    case "srvSetMasterUnitTimeZone":
                        state.setTimeZone(str(p, "varName"), p.get("timeZoneOffset").getAsDouble());
                        break;
                    default:
                        throw new CloudState.Refusal(404, "Unknown method " + method);
                }
                if (id != null && !method.equals("srvWebSocketAuth")) reply(id, new JsonPrimitive(true), null);
            } catch (RuntimeException e) {
                if (id != null) reply(id, null, e.getMessage());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            connections.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connections.remove(this);
        }
    }
}
