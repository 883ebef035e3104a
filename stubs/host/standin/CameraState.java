/*
 * Stand-in (test host): the state of the camera cloud stand-in (users, sessions, NVRs, views, cameras,
 * settings, events, clips, alerts, schedules, billing), loaded from the seed file and rendered in the
 * JSON shapes the camera client reads. Callers hold the lock of this object.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class CameraState {

    public static final class User {
        public int id;
        public String email, password, firstName, lastName;
        public final Set<Integer> nvrIds = new LinkedHashSet<>();
        public final List<JsonObject> devices = new ArrayList<>();
    }

    public static final class Nvr {
        public int id;
        public String name, mac, timeZone;
        public boolean online = true;
    }

    public static final class Camera {
        public int id, nvrId;
        public String name, mac;
        public boolean ptz, zoom, suspended;
        public JsonObject settings = new JsonObject();
        public String lastPtzCommand;
        public long talkBytes;
    }

    public static final class View {
        public int id, userId;
        public String name;
        public final List<Integer> cameraIds = new ArrayList<>();
    }

    public static final class Event {
        public int id, cameraId, typeId, userId;
        public long start, end;          // Unix seconds
        public String meta = "";
    }

    public static final class Clip {
        public int cameraId;
        public long start, end;          // Unix seconds
    }

    public static final class Alert {
        public int id, nvrId, typeId;
        public String name, startAt, endAt, url, days;
        public final List<Integer> cameraIds = new ArrayList<>();
        public final List<JsonObject> users = new ArrayList<>();
    }

    public static final class Subscription {
        public String id, status;
        public int userId;
        public JsonObject metadata = new JsonObject();
        public JsonObject plan;
        public long periodEnd;
    }

    static final String CREATED = "2024-01-01T00:00:00.000Z";

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Nvr> nvrs = new LinkedHashMap<>();
    final Map<Integer, Camera> cameras = new LinkedHashMap<>();
    final Map<Integer, View> views = new LinkedHashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final List<Clip> clips = new ArrayList<>();
    final Map<Integer, Alert> alerts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> schedules = new LinkedHashMap<>();
    final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    final Map<String, Integer> sessions = new LinkedHashMap<>();
    final Map<String, Integer> refreshTokens = new LinkedHashMap<>();
    JsonArray plans = new JsonArray();
    JsonArray environments = new JsonArray();
    boolean paid;
    private int nextId = 1000;

    int newId() {
        return nextId++;
    }

    static String token(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    // ------------------------------------------------------------------ seed

    static CameraState load(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        JsonObject seed = JsonParser.parseString(text).getAsJsonObject();
        CameraState s = new CameraState();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : arr(seed, "users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("id").getAsInt();
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.firstName = str(o, "first_name");
            u.lastName = str(o, "last_name");
            for (JsonElement n : arr(o, "nvrs")) u.nvrIds.add(n.getAsInt());
            s.users.put(u.id, u);
        }
        for (JsonElement e : arr(seed, "nvrs")) {
            JsonObject o = e.getAsJsonObject();
            Nvr n = new Nvr();
            n.id = o.get("id").getAsInt();
            n.name = str(o, "name");
            n.mac = str(o, "mac_address");
            n.timeZone = str(o, "time_zone");
            n.online = !o.has("online") || o.get("online").getAsBoolean();
            s.nvrs.put(n.id, n);
            for (JsonElement ce : arr(o, "cameras")) {
                JsonObject co = ce.getAsJsonObject();
                Camera c = new Camera();
                c.id = co.get("id").getAsInt();
                c.nvrId = n.id;
                c.name = str(co, "name");
                c.mac = str(co, "mac_address");
                c.ptz = co.has("is_ptz") && co.get("is_ptz").getAsBoolean();
                c.zoom = co.has("is_zoom") && co.get("is_zoom").getAsBoolean();
                c.suspended = co.has("suspended") && co.get("suspended").getAsBoolean();
                c.settings = defaultSettings();
                if (co.has("settings")) {
                    for (Map.Entry<String, JsonElement> se : co.getAsJsonObject("settings").entrySet()) c.settings.add(se.getKey(), se.getValue());
                }
                s.cameras.put(c.id, c);
            }
        }
        for (JsonElement e : arr(seed, "views")) {
            JsonObject o = e.getAsJsonObject();
            View v = new View();
            v.id = o.get("id").getAsInt();
            v.userId = o.get("user_id").getAsInt();
            v.name = str(o, "name");
            for (JsonElement c : arr(o, "cameras")) v.cameraIds.add(c.getAsInt());
            s.views.put(v.id, v);
        }
        for (JsonElement e : arr(seed, "clips")) {
            JsonObject o = e.getAsJsonObject();
            Clip c = new Clip();
            c.cameraId = o.get("camera_id").getAsInt();
            c.start = now - o.get("from_minutes_ago").getAsLong() * 60;
            c.end = now - o.get("to_minutes_ago").getAsLong() * 60;
            s.clips.add(c);
        }
        for (JsonElement e : arr(seed, "events")) {
            JsonObject o = e.getAsJsonObject();
            Event ev = new Event();
            ev.id = s.newId();
            ev.cameraId = o.get("camera_id").getAsInt();
            ev.typeId = o.get("event_type_id").getAsInt();
            ev.start = now - o.get("minutes_ago").getAsLong() * 60;
            ev.end = ev.start + (o.has("duration_seconds") ? o.get("duration_seconds").getAsLong() : 0);
            ev.meta = o.has("meta") ? str(o, "meta") : "";
            s.events.put(ev.id, ev);
        }
        s.plans = arr(seed, "plans");
        s.environments = arr(seed, "environments");
        return s;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A new camera's settings: upright, sound on, no PTZ presets. */
    static JsonObject defaultSettings() {
        JsonObject o = new JsonObject();
        o.addProperty("FLIP", 0);
        o.addProperty("MUTE", false);
        o.add("PTZ_PRESETS", new JsonArray());
        return o;
    }

    // ------------------------------------------------------------------ look-ups

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    static String normalMac(String mac) {
        return mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    Camera cameraByMac(String mac) {
        for (Camera c : cameras.values()) if (normalMac(c.mac).equals(normalMac(mac))) return c;
        return null;
    }

    /** The user's cameras: those on the user's NVRs. */
    List<Camera> camerasOf(User u) {
        List<Camera> list = new ArrayList<>();
        for (Camera c : cameras.values()) if (u.nvrIds.contains(c.nvrId)) list.add(c);
        return list;
    }

    boolean hasClipAt(int cameraId, long t) {
        for (Clip c : clips) if (c.cameraId == cameraId && c.start <= t && t < c.end) return true;
        return false;
    }

    // ------------------------------------------------------------------ JSON shapes

    static String rfc1123(long unixSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(unixSeconds * 1000));
    }

    static String utcDay(long unixSeconds) {
        return LocalDate.ofEpochDay(Math.floorDiv(unixSeconds, 86400)).toString();
    }

    static long dayStart(LocalDate day) {
        return day.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("email", u.email);
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        return o;
    }

    JsonObject cameraJson(Camera c) {
        Nvr n = nvrs.get(c.nvrId);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("nvr_id", c.nvrId);
        o.addProperty("name", c.name);
        o.addProperty("mac_address", c.mac);
        o.addProperty("camera_model_id", 1);
        o.addProperty("is_ptz", c.ptz);
        o.addProperty("is_zoom", c.zoom);
        o.addProperty("is_fragmented_mp4", true);
        o.addProperty("is_hls", false);
        o.addProperty("ip_address", "");
        o.addProperty("model", "Stand-in camera");
        o.addProperty("manufacturer", "Stand-in");
        o.addProperty("nvr_name", n == null ? "" : n.name);
        o.addProperty("nvr_mac", n == null ? "" : n.mac);
        o.addProperty("partner_id", 1);
        o.addProperty("created_at", CREATED);
        o.addProperty("updated_at", CREATED);
        o.add("deleted_at", JsonNull.INSTANCE);
        return o;
    }

    JsonObject nvrJson(Nvr n, int accountId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("partner_id", 1);
        o.addProperty("account_id", accountId);
        o.addProperty("name", n.name);
        o.addProperty("mac_address", n.mac);
        o.addProperty("ip_address", "");
        o.addProperty("version_id", 1);
        o.addProperty("created_at", CREATED);
        o.addProperty("updated_at", CREATED);
        JsonArray cams = new JsonArray();
        for (Camera c : cameras.values()) if (c.nvrId == n.id) cams.add(cameraJson(c));
        o.add("cameras", cams);
        return o;
    }

    JsonObject viewJson(View v) {
        JsonObject o = new JsonObject();
        o.addProperty("id", v.id);
        o.addProperty("name", v.name);
        return o;
    }

    static JsonObject eventJson(Event e, int nvrId) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("camera_id", e.cameraId);
        o.addProperty("event_type_id", e.typeId);
        o.addProperty("user_id", e.userId);
        o.addProperty("nvr_id", nvrId);
        o.addProperty("start_at", rfc1123(e.start));
        o.addProperty("end_at", rfc1123(e.end));
        o.addProperty("meta", e.meta);
        return o;
    }

    static JsonObject alertJson(Alert a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("nvr_id", a.nvrId);
        o.addProperty("alert_type_id", a.typeId);
        o.addProperty("name", a.name);
        o.addProperty("start_at", a.startAt);
        o.addProperty("end_at", a.endAt);
        o.addProperty("url", a.url);
        o.addProperty("days", a.days);
        JsonArray cams = new JsonArray();
        for (int c : a.cameraIds) cams.add(c);
        o.add("cameras", cams);
        return o;
    }

    static JsonObject subscriptionJson(Subscription s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("object", "subscription");
        o.addProperty("status", s.status);
        o.add("metadata", s.metadata);
        if (s.plan != null) o.add("plan", s.plan);
        o.addProperty("current_period_end", s.periodEnd);
        return o;
    }
}
