/*
 * Stand-in for the state kept by the vendor's cloud, the server that commands garage-door openers:
 * accounts and sessions, openers with their modules and attributes, notification triggers, invites,
 * notification deliveries, the activity log, set-up registrations and the app's debug logs.
 * A plain stand-in for the tests and the device shell: CloudServer turns requests into calls here,
 * and every answer is computed from this state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

final class CloudState {

    /** How long a door takes to travel between positions. */
    static final long TRAVEL_MS = 500;

    /** A request the cloud refuses: HTTP status and the message the app shows. */
    static final class Refusal extends RuntimeException {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Account {
        final String varName;
        String email;
        String password;
        final JsonObject user;
        final List<JsonObject> deliveries = new ArrayList<>();

        Account(String varName, JsonObject user, String password) {
            this.varName = varName;
            this.email = varName;
            this.user = user;
            this.password = password;
        }
    }

    /** An opener: its JSON as served, its owner (an account varName, null while unattached). */
    static final class Unit {
        final JsonObject json;
        String owner;
        String regPin;
        String apiKey;
        boolean online = true;
        final Map<String, Integer> invites = new LinkedHashMap<>();
        final Map<String, String> invitePins = new HashMap<>();
        final List<JsonObject> log = new ArrayList<>();

        Unit(JsonObject json) {
            this.json = json;
        }

        String varName() {
            return json.get("varName").getAsString();
        }

        JsonObject attributes() {
            return json.getAsJsonObject("attributes");
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Unit> units = new LinkedHashMap<>();
    private final Map<String, JsonObject> triggers = new LinkedHashMap<>();
    private final Set<String> triggerSubs = new HashSet<>();
    private final Map<String, String> ssoTokens = new HashMap<>();
    private final List<String> debugLogs = new ArrayList<>();
    private final Random random = new Random();
    private final ScheduledExecutorService doors = Executors.newSingleThreadScheduledExecutor();
    private final BiConsumer<String, JsonObject> pusher;
    final String legacyList;
    private int ids;

    /** pusher gets a device varName and the changed "module.attribute" entries. */
    CloudState(JsonObject seed, BiConsumer<String, JsonObject> pusher) {
        this.pusher = pusher;
        JsonObject account = seed.getAsJsonObject("account");
        Account owner = newAccount(account.get("email").getAsString(), account.get("password").getAsString());
        owner.user.getAsJsonObject("metaData").addProperty("userName", account.get("name").getAsString());
        StringBuilder legacy = new StringBuilder();
        for (JsonElement e : seed.getAsJsonArray("legacyList")) legacy.append(e.getAsString()).append('\n');
        legacyList = legacy.toString();
        for (JsonElement e : seed.getAsJsonArray("devices")) {
            Unit unit = newUnit(e.getAsJsonObject().deepCopy());
            attach(unit, owner);
        }
        // Other accounts' openers, shared with invites: a pending invite to an e-mail, with the PIN mailed to it.
        for (JsonElement e : seed.has("neighbours") ? seed.getAsJsonArray("neighbours") : new JsonArray()) {
            JsonObject n = e.getAsJsonObject();
            Account neighbour = newAccount(n.get("email").getAsString(), n.get("password").getAsString());
            for (JsonElement d : n.getAsJsonArray("devices")) {
                JsonObject json = d.getAsJsonObject().deepCopy();
                JsonObject invites = json.remove("invites").getAsJsonObject();
                Unit unit = newUnit(json);
                attach(unit, neighbour);
                for (Map.Entry<String, JsonElement> invite : invites.entrySet()) {
                    unit.invites.put(invite.getKey(), 1);
                    unit.invitePins.put(invite.getKey(), invite.getValue().getAsString());
                }
            }
        }
    }

    void shutdown() {
        doors.shutdownNow();
    }

    /* ---------------------------------- accounts ---------------------------------- */

    private Account newAccount(String email, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("_id", "u" + (++ids));
        user.addProperty("varName", email);
        JsonObject auth = new JsonObject();
        auth.addProperty("apiKey", UUID.randomUUID().toString().replace("-", ""));
        auth.addProperty("clientUserName", email);
        user.add("auth", auth);
        user.add("metaData", new JsonObject());
        JsonObject options = new JsonObject();
        options.addProperty("email", email);
        options.addProperty("receiveProductInfo", false);
        options.addProperty("productResearchInvitations", false);
        options.addProperty("homeDepotPromotions", false);
        user.add("accountOptions", options);
        Account account = new Account(email, user, password);
        accounts.put(email, account);
        return account;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    synchronized JsonObject user(String email) {
        Account a = byEmail(email);
        return a == null ? null : a.user.deepCopy();
    }

    /** Logs in with the account's e-mail or its varName (the e-mail it was made with), which auto-login sends. */
    synchronized Account login(String email, String password) {
        Account a = byEmail(email);
        if (a == null) for (Account v : accounts.values()) if (v.varName.equalsIgnoreCase(email)) a = v;
        if (a == null || !a.password.equals(password)) throw new Refusal(401, "Invalid e-mail or password");
        return a;
    }

    synchronized Account signup(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
            throw new Refusal(400, "E-mail and password are required");
        if (byEmail(email) != null) throw new Refusal(409, "An account with this e-mail already exists");
        return newAccount(email, password);
    }

    synchronized String newSession(Account a) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.varName);
        return token;
    }

    synchronized Account session(String token) {
        return token == null ? null : accounts.get(sessions.get(token));
    }

    synchronized void logout(String token) {
        sessions.remove(token);
    }

    synchronized void passwordReset(String email) {
        if (byEmail(email) == null) throw new Refusal(404, "No account uses this e-mail");
    }

    synchronized void changePassword(Account a, String password, String current) {
        if (!a.password.equals(current)) throw new Refusal(403, "The current password is wrong");
        if (password == null || password.isEmpty()) throw new Refusal(400, "The new password is empty");
        a.password = password;
    }

    /** Changes the e-mail the account logs in with; invites addressed to the old one follow. */
    synchronized void changeEmail(Account a, String email, String password) {
        if (!a.password.equals(password)) throw new Refusal(403, "The password is wrong");
        if (byEmail(email) != null) throw new Refusal(409, "An account with this e-mail already exists");
        for (Unit u : units.values()) {
            Integer status = u.invites.remove(a.email);
            if (status != null) u.invites.put(email, status);
        }
        a.email = email;
        a.user.getAsJsonObject("accountOptions").addProperty("email", email);
        a.user.getAsJsonObject("auth").addProperty("clientUserName", email);
    }

    synchronized JsonObject updateUser(Account a, JsonObject body) {
        for (String key : new String[]{"metaData", "accountOptions"})
            if (body.has(key)) merge(a.user.getAsJsonObject(key), body.getAsJsonObject(key));
        return a.user;
    }

    synchronized Account socketAuth(String varName, String apiKey) {
        Account a = accounts.get(varName);
        return a != null && a.user.getAsJsonObject("auth").get("apiKey").getAsString().equals(apiKey) ? a : null;
    }

    synchronized String ssoToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        ssoTokens.put(token, a.varName);
        cameraSignOn(a);
        return token;
    }

    synchronized String ssoTokenOwner(String token) {
        return ssoTokens.get(token);
    }

    /* ---------------------------------- devices ---------------------------------- */

    private Unit newUnit(JsonObject json) {
        if (!json.has("_id")) json.addProperty("_id", "d" + (++ids));
        if (!json.has("metaData")) json.add("metaData", new JsonObject());
        if (!json.getAsJsonObject("metaData").has("sys")) json.getAsJsonObject("metaData").add("sys", new JsonObject());
        Unit unit = new Unit(json);
        units.put(unit.varName(), unit);
        return unit;
    }

    private boolean canSee(Account a, Unit u) {
        return a.varName.equals(u.owner) || Integer.valueOf(2).equals(u.invites.get(a.email));
    }

    private Unit unit(Account a, String varName) {
        Unit u = units.get(varName);
        if (u == null || u.owner == null || !canSee(a, u)) throw new Refusal(404, "No such device");
        return u;
    }

    private Unit owned(Account a, String varName) {
        Unit u = unit(a, varName);
        if (!a.varName.equals(u.owner)) throw new Refusal(403, "Only the owner may do this");
        return u;
    }

    synchronized boolean canSee(Account a, String varName) {
        Unit u = units.get(varName);
        return a != null && u != null && u.owner != null && canSee(a, u);
    }

    /** The device as served: an online opener was last seen now, as a connected opener reports it. */
    private JsonObject served(Unit u) {
        if (u.online) u.json.getAsJsonObject("metaData").getAsJsonObject("sys").addProperty("lastSeen", System.currentTimeMillis());
        return u.json.deepCopy();
    }

    synchronized JsonArray devices(Account a) {
        JsonArray list = new JsonArray();
        for (Unit u : units.values()) if (u.owner != null && canSee(a, u)) list.add(served(u));
        return list;
    }

    synchronized JsonArray device(Account a, String varName) {
        JsonArray list = new JsonArray();
        list.add(served(unit(a, varName)));
        return list;
    }

    synchronized JsonArray updateDevice(Account a, String varName, JsonObject body) {
        Unit u = owned(a, varName);
        if (body.has("metaData")) merge(u.json.getAsJsonObject("metaData"), body.getAsJsonObject("metaData"));
        return device(a, varName);
    }

    /**
     * The phone resets an opener in set-up mode with the auth info it gave it (srvResetMasterUnit):
     * unowned until attached by PIN, offline until the opener itself connects with that auth info.
     * The same auth info again changes nothing.
     */
    synchronized void resetUnit(String varName, String deviceType, String regPin, String appVersion, String apiKey) {
        Unit u = units.get(varName);
        if (u != null && apiKey != null && apiKey.equals(u.apiKey)) return;
        registerUnit(varName, deviceType, regPin, appVersion, apiKey, false);
    }

    /** The opener connects with its auth info: the unit the phone reset comes online, else it registers itself. */
    synchronized void unitConnected(String varName, String deviceType, String regPin, String apiKey, String appVersion) {
        Unit u = units.get(varName);
        if (u == null || apiKey == null || !apiKey.equals(u.apiKey)) {
            registerUnit(varName, deviceType, regPin, appVersion, apiKey, true);
        } else if (!u.online) {
            u.online = true;
            JsonObject changes = new JsonObject();
            changes.add("masterUnit.lastSeen", stamped(new JsonPrimitive(System.currentTimeMillis())));
            if (u.attributes().has("garageDoor_1")) set(u, "garageDoor_1", "doorState", new JsonPrimitive(0), changes);
            pusher.accept(varName, changes);
        }
    }

    synchronized boolean online(String varName) {
        Unit u = units.get(varName);
        return u != null && u.online;
    }

    /** An opener in set-up mode is registered; it stays unowned until attached by PIN. */
    synchronized void registerUnit(String varName, String deviceType, String regPin, String appVersion, String apiKey,
                                   boolean online) {
        Unit u = units.get(varName);
        if (u != null && u.owner != null) detach(u);
        JsonObject json = new JsonObject();
        json.addProperty("varName", varName);
        JsonArray types = new JsonArray();
        types.add(deviceType);
        json.add("deviceTypeIds", types);
        JsonObject meta = new JsonObject();
        meta.addProperty("name", "Garage Door");
        json.add("metaData", meta);
        JsonObject attrs = new JsonObject();
        attrs.add("masterUnit", module(null, null, "appVersion", appVersion));
        if ("gda500hub".equals(deviceType)) {
            // the hub's door sensor, waiting to be linked to an opener
            attrs.add("garageDoorSensor_1", module(1, 12, "needMac", true, "gdoMac", ""));
        } else {
            attrs.add("garageDoor_1", module(1, 7, "doorState", 0, "doorPosition", 0, "sensorFlag", false,
                    "maxDoorPosition", 54, "presetPosition", 30, "opMode", 0, "vacationMode", false));
            attrs.add("garageLight_1", module(1, 9, "lightState", false, "lightTimer", 5));
        }
        // a unit that hasn't connected has reported no door state yet
        if (!online && attrs.has("garageDoor_1")) attrs.getAsJsonObject("garageDoor_1").remove("doorState");
        json.add("attributes", attrs);
        Unit unit = newUnit(json);
        unit.regPin = regPin;
        unit.apiKey = apiKey;
        unit.online = online;
    }

    synchronized JsonArray attachByPin(Account a, String varName, String pin) {
        Unit u = units.get(varName);
        if (u == null) throw new Refusal(404, "No such device");
        if (u.owner != null) throw new Refusal(409, "The device already has an owner");
        if (u.regPin == null || !u.regPin.equals(pin)) throw new Refusal(403, "Wrong PIN");
        attach(u, a);
        return device(a, varName);
    }

    private void attach(Unit u, Account owner) {
        u.owner = owner.varName;
        u.regPin = null;
        String v = u.varName();
        addTrigger("GDO.DoorOpens." + v, "DoorOpens", "Door opens", new JsonPrimitive(0));
        addTrigger("GDO.DoorCloses." + v, "DoorCloses", "Door closes", new JsonPrimitive(0));
        JsonObject door = u.attributes().getAsJsonObject("garageDoor_1");
        JsonObject state = door == null ? null : door.getAsJsonObject("doorState");
        if (state != null && state.has("lastSet")) // when the door last moved
            triggers.get((state.get("value").getAsInt() == 0 ? "GDO.DoorCloses." : "GDO.DoorOpens.") + v)
                    .addProperty("lastTriggered", iso(state.get("lastSet").getAsLong()));
        JsonObject motion = new JsonObject();
        motion.addProperty("start", 0);
        motion.addProperty("duration", 0);
        motion.addProperty("doorState", "any");
        addTrigger("GDO.MotionSensor." + v, "MotionSensor", "Motion detected", motion);
        addTrigger("GDO.DoorOpenAfter." + v, "DoorOpenAfter", "Door open after a time", new JsonPrimitive(79200000));
        addTrigger("GDO.DoorOpenLongerThan." + v, "DoorOpenLongerThan", "Door open longer than", new JsonPrimitive(600000));
        for (String key : u.attributes().keySet()) {
            if (key.startsWith("environmentalSensor_")) {
                String[][] alarms = {{"TempHighAlarm", "90"}, {"TempLowAlarm", "40"}, {"HumidityHighAlarm", "70"},
                        {"HumidityLowAlarm", "20"}, {"BatteryLowAlarm", "0"}, {"EndOfLifeAlarm", "0"}};
                for (String[] alarm : alarms)
                    addTrigger(key + "." + alarm[0] + "." + v, alarm[0], alarm[0], new JsonPrimitive(Integer.parseInt(alarm[1])));
            } else if (key.startsWith("camera_")) {
                addTrigger("Camera_" + key.substring(7) + ".MotionDetect." + v, "MotionDetect", "Camera motion", motion.deepCopy());
            }
        }
    }

    private void addTrigger(String varName, String type, String name, JsonElement value) {
        JsonObject t = new JsonObject();
        t.addProperty("varName", varName);
        t.addProperty("triggerType", type);
        t.add("value", value);
        JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("description", name);
        t.add("metaData", meta);
        triggers.put(varName, t);
    }

    /** The owner removes the opener from the account; anyone else removes only their share. */
    synchronized void removeDevice(Account a, String varName) {
        Unit u = unit(a, varName);
        if (a.varName.equals(u.owner)) detach(u);
        else u.invites.remove(a.email);
    }

    private void detach(Unit u) {
        u.owner = null;
        u.invites.clear();
        u.invitePins.clear();
        triggers.keySet().removeIf(t -> t.endsWith("." + u.varName()));
    }

    synchronized void setTimeZone(String varName, double offset) {
        Unit u = units.get(varName);
        if (u != null) u.json.getAsJsonObject("metaData").addProperty("timeZoneOffset", offset);
    }

    /* ---------------------------------- modules and commands ---------------------------------- */

    private static JsonObject module(Integer port, Integer moduleId, Object... pairs) {
        JsonObject m = new JsonObject();
        if (port != null) m.add("portId", value(new JsonPrimitive(port)));
        if (moduleId != null) m.add("moduleId", value(new JsonPrimitive(moduleId)));
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            m.add((String) pairs[i], value(v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v))));
        }
        return m;
    }

    private static JsonObject value(JsonElement v) {
        JsonObject o = new JsonObject();
        o.add("value", v);
        return o;
    }

    private static int port(JsonObject module) {
        return module.has("portId") ? module.getAsJsonObject("portId").get("value").getAsInt() : -1;
    }

    synchronized String attribute(String varName, String module, String attribute) {
        Unit u = units.get(varName);
        JsonObject m = u == null ? null : u.attributes().getAsJsonObject(module);
        return m == null || !m.has(attribute) ? null : m.getAsJsonObject(attribute).get("value").getAsString();
    }

    /** Sets one attribute and pushes it to the device's subscribers. */
    synchronized void setAttribute(String varName, String module, String attribute, JsonElement value) {
        Unit u = units.get(varName);
        if (u == null || !u.attributes().has(module)) throw new Refusal(404, "No such module");
        JsonObject changes = new JsonObject();
        set(u, module, attribute, value, changes);
        pusher.accept(varName, changes);
    }

    synchronized void setAttribute(Account a, String varName, String module, String attribute, JsonElement value) {
        JsonObject m = unit(a, varName).attributes().getAsJsonObject(module);
        if (m == null || !m.has(attribute)) throw new Refusal(404, "No such attribute");
        setAttribute(varName, module, attribute, value);
    }

    /** An attribute as pushed: {"value": v, "lastSet": now}. */
    static JsonObject stamped(JsonElement value) {
        JsonObject entry = value(value);
        entry.addProperty("lastSet", System.currentTimeMillis());
        return entry;
    }

    private void set(Unit u, String module, String attribute, JsonElement value, JsonObject changes) {
        JsonObject entry = stamped(value);
        u.attributes().getAsJsonObject(module).add(attribute, entry);
        changes.add(module + "." + attribute, entry.deepCopy());
    }

    synchronized void addModule(Account a, String varName, int moduleType, int port) {
        Unit u = owned(a, varName);
        if (moduleType != 8) throw new Refusal(400, "Only a cord reel can be added here");
        for (String key : u.attributes().keySet())
            if (port(u.attributes().getAsJsonObject(key)) == port)
                throw new Refusal(409, "Port " + port + " is in use");
        u.attributes().add("extCord_" + port, module(port, moduleType));
        portChanged(u, port, moduleType);
    }

    synchronized void removeModule(Account a, String varName, int port) {
        Unit u = owned(a, varName);
        boolean removed = false;
        for (Iterator<String> it = u.attributes().keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (port(u.attributes().getAsJsonObject(key)) == port && !key.startsWith("garage")) {
                it.remove();
                removed = true;
            }
        }
        if (!removed) throw new Refusal(404, "No module on port " + port);
        portChanged(u, port, -1);
    }

    /** modulePort_N tells the app to reload the device. */
    private void portChanged(Unit u, int port, int moduleType) {
        JsonObject changes = new JsonObject();
        changes.add("modulePort_" + port + ".moduleId", stamped(new JsonPrimitive(moduleType)));
        pusher.accept(u.varName(), changes);
    }

    /**
     * gdoModuleCommand: each key of moduleMsg goes to the module on portId that holds that
     * attribute (the one whose moduleId is moduleType first); doorCommand moves the door.
     */
    synchronized void command(Account a, JsonObject params) {
        if (a == null) throw new Refusal(401, "Not logged in");
        Unit u = unit(a, params.get("topic").getAsString());
        int port = params.get("portId").getAsInt();
        int type = params.get("moduleType").getAsInt();
        JsonObject msg = params.getAsJsonObject("moduleMsg");
        JsonObject changes = new JsonObject();
        if (msg.has("characteristic")) {
            sensorCommand(u, port, msg, changes);
            pusher.accept(u.varName(), changes);
            return;
        }
        for (String key : msg.keySet()) {
            String target = null;
            for (String m : u.attributes().keySet()) {
                JsonObject module = u.attributes().getAsJsonObject(m);
                boolean holds = key.equals("doorCommand") ? m.startsWith("garageDoor_") : module.has(key);
                if (port(module) == port && holds && (target == null
                        || module.getAsJsonObject("moduleId").get("value").getAsInt() == type)) target = m;
            }
            if (target == null) throw new Refusal(404, "No module on port " + port + " takes " + key);
            if (key.equals("doorCommand")) moveDoor(u, target, msg.get(key).getAsInt(), changes);
            else set(u, target, key, msg.get(key), changes);
        }
        if (changes.size() > 0) pusher.accept(u.varName(), changes);
    }

    /**
     * A hub's door sensor (characteristic 8804): command 2 links it to the opener named in the
     * payload; 0 and 1 record the open and the closed door for its calibration.
     */
    private void sensorCommand(Unit hub, int port, JsonObject msg, JsonObject changes) {
        String sensor = null;
        for (String m : hub.attributes().keySet())
            if (m.startsWith("garageDoorSensor_") && port(hub.attributes().getAsJsonObject(m)) == port) sensor = m;
        if (sensor == null) throw new Refusal(404, "No door sensor on port " + port);
        int command = msg.get("command").getAsInt();
        if (command == 2) {
            set(hub, sensor, "gdoMac", msg.get("payload"), changes);
            set(hub, sensor, "needMac", new JsonPrimitive(false), changes);
        } else if (command == 0 || command == 1) {
            set(hub, sensor, command == 0 ? "calibratedOpen" : "calibratedClosed", new JsonPrimitive(true), changes);
        } else throw new Refusal(400, "Unknown sensor command " + command);
    }

    private static int intAttr(JsonObject module, String name, int fallback) {
        return module.has(name) ? module.getAsJsonObject(name).get("value").getAsInt() : fallback;
    }

    /** 1 opens, 0 closes, 2 goes to the preset position; the door reports opening/closing, then settles. */
    private void moveDoor(Unit u, String door, int command, JsonObject changes) {
        JsonObject d = u.attributes().getAsJsonObject(door);
        int from = intAttr(d, "doorPosition", 0);
        int to = command == 1 ? intAttr(d, "maxDoorPosition", 54) : command == 2 ? intAttr(d, "presetPosition", 0) : 0;
        if (to != from) set(u, door, "doorState", new JsonPrimitive(to > from ? 3 : 2), changes);
        doors.schedule(() -> settle(u, door, to), to != from ? TRAVEL_MS : 0, TimeUnit.MILLISECONDS);
    }

    private synchronized void settle(Unit u, String door, int position) {
        JsonObject changes = new JsonObject();
        set(u, door, "doorPosition", new JsonPrimitive(position), changes);
        set(u, door, "doorState", new JsonPrimitive(position > 0 ? 1 : 0), changes);
        pusher.accept(u.varName(), changes);
        String now = iso(System.currentTimeMillis());
        JsonObject t = triggers.get((position > 0 ? "GDO.DoorOpens." : "GDO.DoorCloses.") + u.varName());
        if (t != null) t.addProperty("lastTriggered", now);
        JsonObject entry = new JsonObject();
        entry.addProperty("_id", "m" + (++ids));
        entry.addProperty("createdDate", now);
        JsonObject data = new JsonObject();
        data.addProperty("name", position == 0 ? "Door closed" : position == intAttr(u.attributes().getAsJsonObject(door),
                "maxDoorPosition", 54) ? "Door opened" : "Door moved to preset position");
        data.addProperty("targetVarName", u.varName());
        entry.add("data", data);
        entry.addProperty("queued", false);
        u.log.add(0, entry);
    }

    private static String iso(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /* ---------------------------------- triggers ---------------------------------- */

    private JsonObject trigger(Account a, String varName) {
        JsonObject t = triggers.get(varName);
        if (t == null || !canSee(a, varName.substring(varName.lastIndexOf('.') + 1)))
            throw new Refusal(404, "No such trigger");
        return t;
    }

    synchronized JsonArray triggers(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject t : triggers.values()) {
            String v = t.get("varName").getAsString();
            if (!canSee(a, v.substring(v.lastIndexOf('.') + 1))) continue;
            JsonObject served = t.deepCopy();
            JsonObject subs = new JsonObject();
            subs.addProperty("all", triggerSubs.contains(a.varName + "|" + v));
            served.add("subs", subs);
            list.add(served);
        }
        return list;
    }

    synchronized void subscribe(Account a, String varName, boolean subscribe) {
        trigger(a, varName);
        if (subscribe) triggerSubs.add(a.varName + "|" + varName);
        else triggerSubs.remove(a.varName + "|" + varName);
    }

    synchronized void putTrigger(Account a, String varName, JsonElement value) {
        if (value == null) throw new Refusal(400, "value is required");
        trigger(a, varName).add("value", value);
    }

    /* ---------------------------------- invites ---------------------------------- */

    private static JsonObject inviteList(Unit u) {
        JsonObject list = new JsonObject();
        for (Map.Entry<String, Integer> e : u.invites.entrySet()) list.addProperty(e.getKey(), e.getValue());
        JsonObject body = new JsonObject();
        body.add("inviteList", list);
        return body;
    }

    synchronized JsonObject invites(Account a, String varName) {
        return inviteList(owned(a, varName));
    }

    /** Each invited e-mail gets a pending invite and a PIN (sent to the invitee by mail). */
    synchronized JsonObject invite(Account a, String varName, JsonObject inviteList) {
        Unit u = owned(a, varName);
        for (String email : inviteList.keySet()) {
            if (email.equalsIgnoreCase(a.email)) throw new Refusal(400, "You cannot invite yourself");
            if (u.invites.containsKey(email)) continue;
            u.invites.put(email, 1);
            u.invitePins.put(email, String.valueOf(1000 + random.nextInt(9000)));
        }
        return inviteList(u);
    }

    synchronized void uninvite(Account a, String varName, String email) {
        Unit u = owned(a, varName);
        if (u.invites.remove(email) == null) throw new Refusal(404, "No invite for " + email);
        u.invitePins.remove(email);
    }

    synchronized String invitePin(String varName, String email) {
        Unit u = units.get(varName);
        return u == null ? null : u.invitePins.get(email);
    }

    synchronized JsonObject userInvites(Account a) {
        JsonObject list = new JsonObject();
        for (Unit u : units.values()) {
            Integer status = u.invites.get(a.email);
            if (u.owner == null || status == null) continue;
            JsonObject entry = new JsonObject();
            entry.add("name", u.json.getAsJsonObject("metaData").get("name"));
            entry.addProperty("status", status);
            list.add(u.varName(), entry);
        }
        JsonObject body = new JsonObject();
        body.add("inviteList", list);
        return body;
    }

    synchronized void acceptInvite(Account a, String varName) {
        Unit u = units.get(varName);
        if (u == null || u.owner == null || !u.invites.containsKey(a.email)) throw new Refusal(404, "No such invite");
        u.invites.put(a.email, 2);
    }

    synchronized void declineInvite(Account a, String varName) {
        Unit u = units.get(varName);
        if (u == null || u.invites.remove(a.email) == null) throw new Refusal(404, "No such invite");
        u.invitePins.remove(a.email);
    }

    /** A PIN accepts the pending invite it was made for, whichever e-mail it was sent to. */
    synchronized void acceptPin(Account a, String pin) {
        for (Unit u : units.values()) {
            for (Map.Entry<String, String> e : u.invitePins.entrySet()) {
                if (u.owner == null || !e.getValue().equals(pin) || u.invites.get(e.getKey()) != 1) continue;
                if (a.varName.equals(u.owner)) throw new Refusal(400, "You own this device");
                u.invites.remove(e.getKey());
                u.invitePins.remove(e.getKey());
                u.invites.put(a.email, 2);
                return;
            }
        }
        throw new Refusal(404, "No invite has this PIN");
    }

    /* ---------------------------------- notifications ---------------------------------- */

    synchronized JsonArray deliveries(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject d : a.deliveries) list.add(d.deepCopy());
        return list;
    }

    synchronized void addDelivery(Account a, JsonObject body) {
        if (!body.has("service") || !body.has("token")) throw new Refusal(400, "service and token are required");
        JsonObject d = new JsonObject();
        d.add("service", body.get("service"));
        d.add("token", body.get("token"));
        if (!a.deliveries.contains(d)) a.deliveries.add(d);
    }

    synchronized void deleteEmailDelivery(Account a, String email) {
        if (!a.deliveries.removeIf(d -> d.get("service").getAsString().equals("email")
                && d.get("token").getAsString().equals(email))) throw new Refusal(404, "No such e-mail delivery");
    }

    synchronized JsonArray activity(Account a, String varName, int skip, int limit) {
        List<JsonObject> log = unit(a, varName).log;
        JsonArray list = new JsonArray();
        for (int i = skip; i < log.size() && i < skip + limit; i++) list.add(log.get(i).deepCopy());
        return list;
    }

    synchronized void clearActivity(Account a, String varName) {
        unit(a, varName).log.clear();
    }

    synchronized void addDebugLog(String log) {
        debugLogs.add(log);
    }

    synchronized List<String> debugLogs() {
        return new ArrayList<>(debugLogs);
    }

    /* ---------------------------------- camera modules ---------------------------------- */

    /** Camera modules ("varName/module") on a router, waiting for their owner's sign-on. */
    private final Set<String> camerasOnRouter = new HashSet<>();

    /**
     * A camera module is a device; this is its plain stand-in. Plugged in (connectionState 1) and
     * shown a network on the phone's screen, it submits the credentials (2), joins the router (3)
     * if the network takes the passphrase shown (joins) and logs in (4) once its owner has signed
     * on to the camera service (ssoToken).
     */
    synchronized void cameraScanned(String varName, String module, String ssid, boolean joins) {
        Unit u = units.get(varName);
        JsonObject m = u == null ? null : u.attributes().getAsJsonObject(module);
        if (m == null || !m.has("connectionState")) throw new Refusal(404, "No such camera module");
        if (intAttr(m, "connectionState", 0) != 1) throw new Refusal(409, "The camera is not waiting for a network");
        if (ssid.isEmpty()) throw new Refusal(400, "No network in the code");
        setAttribute(varName, module, "connectionState", new JsonPrimitive(2));
        if (joins) doors.schedule(() -> cameraOnRouter(varName, module), TRAVEL_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void cameraOnRouter(String varName, String module) {
        setAttribute(varName, module, "connectionState", new JsonPrimitive(3));
        camerasOnRouter.add(varName + "/" + module);
    }

    private void cameraSignOn(Account a) {
        for (Iterator<String> it = camerasOnRouter.iterator(); it.hasNext(); ) {
            String[] camera = it.next().split("/");
            Unit u = units.get(camera[0]);
            if (u == null || !a.varName.equals(u.owner)) continue;
            it.remove();
            doors.schedule(() -> setAttribute(camera[0], camera[1], "connectionState", new JsonPrimitive(4)),
                    TRAVEL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** An account's notification deliveries as "service token", and its open sessions. */
    synchronized List<String> deliveries(String varName) {
        List<String> list = new ArrayList<>();
        for (JsonObject d : accounts.get(varName).deliveries)
            list.add(d.get("service").getAsString() + " " + d.get("token").getAsString());
        return list;
    }

    synchronized int sessionCount(String varName) {
        int n = 0;
        for (String owner : sessions.values()) if (owner.equals(varName)) n++;
        return n;
    }

    /* ---------------------------------- helpers ---------------------------------- */

    private static void merge(JsonObject target, JsonObject source) {
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            JsonElement old = target.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject())
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            else target.add(e.getKey(), e.getValue().deepCopy());
        }
    }
}
