/*
 * Stand-in (test host) for the camera vendor's cloud and the camera gateway's single sign-on: a plain
 * stand-in, started in-process on 127.0.0.1, whose every answer comes from its state (CameraState),
 * seeded from stubs/host/camera-seed.json. HTTP (REST API under /api, media downloads, the QR page and
 * the SSO POST) runs on MockWebServer; live previews run on socket.io (CameraPreview).
 * Billing answers unpaid unless a test calls setPaid(true).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class CameraCloud {

    /** Held so that the level set on it (no log line per request) stays in force. */
    private static final java.util.logging.Logger HTTP_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    private final CameraState state;
    private final MockWebServer http = new MockWebServer();
    private final CameraPreview preview;
    private final List<Route> routes = new ArrayList<>();
    private String root;

    private CameraCloud(CameraState state) {
        this.state = state;
        this.preview = new CameraPreview(state);
    }

    /** Loads the seed (a path relative to the working directory) and starts both servers on 127.0.0.1. */
    public static CameraCloud start(String seedPath) throws IOException {
        HTTP_LOG.setLevel(java.util.logging.Level.WARNING);
        CameraCloud cloud = new CameraCloud(CameraState.load(seedPath));
        cloud.addRoutes();
        cloud.http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return cloud.dispatch(request);
            }
        });
        cloud.http.start(InetAddress.getByName("127.0.0.1"), 0);
        cloud.root = "http://127.0.0.1:" + cloud.http.getPort();
        cloud.preview.start();
        return cloud;
    }

    public void shutdown() {
        preview.stop();
        try {
            http.shutdown();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** What Constants.baseURL() returns: paths (starting with '/') are appended to it. */
    public String apiUrl() {
        return root + CameraPaths.API;
    }

    /** What Constants.basePreviewURL() returns: the socket.io server. */
    public String previewUrl() {
        return preview.url();
    }

    /** The QR registration page (Constants.QR_CAMERA_REGISTRATION and its HOMEVUE variant). */
    public String webUrl() {
        return root + CameraPaths.WEB_QR_REGISTRATION;
    }

    /** The full URL of the gateway's single sign-on POST (the setting gdo.sso). */
    public String ssoUrl() {
        return root + CameraPaths.SSO;
    }

    /** Billing answers unpaid until a test sets this; then cards attach and subscriptions are created. */
    public void setPaid(boolean paid) {
        synchronized (state) {
            state.paid = paid;
        }
    }

    // ------------------------------------------------------------------ state accessors for tests

    public CameraState.Camera camera(String mac) {
        synchronized (state) {
            return state.cameraByMac(mac);
        }
    }

    public CameraState.User user(String email) {
        synchronized (state) {
            return state.userByEmail(email);
        }
    }

    public List<CameraState.Event> events(String mac) {
        synchronized (state) {
            CameraState.Camera c = state.cameraByMac(mac);
            List<CameraState.Event> list = new ArrayList<>();
            for (CameraState.Event e : state.events.values()) if (c != null && e.cameraId == c.id) list.add(e);
            return list;
        }
    }

    public List<CameraState.Alert> alerts() {
        synchronized (state) {
            return new ArrayList<>(state.alerts.values());
        }
    }

    public List<CameraState.Subscription> subscriptions() {
        synchronized (state) {
            return new ArrayList<>(state.subscriptions.values());
        }
    }

    /** A-law bytes received on the camera's two-way audio URL. */
    public long receivedAudioBytes(String mac) {
        synchronized (state) {
            CameraState.Camera c = state.cameraByMac(mac);
            return c == null ? 0 : c.talkBytes;
        }
    }

    /** Whether a session with this token is open. */
    public boolean hasSession(String token) {
        synchronized (state) {
            return state.sessions.containsKey(token);
        }
    }

    /** Frames sent so far on a socket.io channel such as "<MAC>.SMALL", over all clients. */
    public int framesSent(String channel) {
        return preview.framesSent(channel);
    }

    /** Adds a recording of the camera from start to end (Unix seconds), among the others in time order. */
    public void record(String mac, long start, long end) {
        synchronized (state) {
            CameraState.Clip clip = new CameraState.Clip();
            clip.cameraId = state.cameraByMac(mac).id;
            clip.start = start;
            clip.end = end;
            state.clips.add(clip);
            state.clips.sort(Comparator.comparingLong(c -> c.start)); // served in time order
        }
    }

    /** Records a motion event on the camera now and pushes the motion flag to its watchers. */
    public void motion(String mac, boolean active) {
        synchronized (state) {
            CameraState.Camera c = state.cameraByMac(mac);
            if (c == null) return;
            if (active) {
                CameraState.Event e = new CameraState.Event();
                e.id = state.newId();
                e.cameraId = c.id;
                e.typeId = 1;
                e.start = e.end = System.currentTimeMillis() / 1000;
                state.events.put(e.id, e);
            }
        }
        preview.pushMotion(mac, active);
    }

    // ------------------------------------------------------------------ routing

    private interface Handler {
        MockResponse handle(Req r) throws Exception;
    }

    /** One request with its path parameters and (for authenticated routes) its user. */
    private static final class Req {
        RecordedRequest raw;
        HttpUrl url;
        Map<String, String> params;
        CameraState.User user;
        private JsonObject body;

        String param(String name) {
            return params.get(name);
        }

        int id(String name) {
            return Integer.parseInt(params.get(name));
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        JsonObject json() {
            if (body == null) {
                String text = raw.getBody().clone().readUtf8();
                JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
                body = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            }
            return body;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final boolean open;
        final Handler handler;

        Route(String method, String prefix, String template, boolean open, Handler handler) {
            this.method = method;
            this.open = open;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            this.pattern = Pattern.compile(Pattern.quote(prefix) + regex.toString().replace(".", "\\."));
        }
    }

    private void api(String method, String template, Handler h) {
        routes.add(new Route(method, CameraPaths.API, template, false, h));
    }

    private void open(String method, String prefix, String template, Handler h) {
        routes.add(new Route(method, prefix, template, true, h));
    }

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = "/" + String.join("/", url.pathSegments());
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(request.getMethod())) continue;
            Req r = new Req();
            r.raw = request;
            r.url = url;
            r.params = new TreeMap<>();
            for (int i = 0; i < route.names.size(); i++) r.params.put(route.names.get(i), m.group(i + 1));
            try {
                synchronized (state) {
                    r.user = sessionUser(request);
                    if (!route.open && r.user == null) return error(401, "Not authenticated");
                    return route.handler.handle(r);
                }
            } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException | NullPointerException
                    | java.time.format.DateTimeParseException | com.google.gson.JsonParseException e) {
                return error(400, "Bad request: " + e.getMessage());
            } catch (Exception e) {
                return error(500, String.valueOf(e));
            }
        }
        return error(pathKnown ? 405 : 404, "No route for " + request.getMethod() + " " + path);
    }

    private CameraState.User sessionUser(RecordedRequest request) {
        String cookie = request.getHeader("Cookie");
        String token = CameraPreview.sessionFromCookie(cookie);
        Integer id = token == null ? null : state.sessions.get(token);
        return id == null ? null : state.users.get(id);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse message(JsonElement message) {
        JsonObject o = new JsonObject();
        o.add("message", message);
        return json(200, o);
    }

    private static MockResponse ok() {
        JsonObject o = new JsonObject();
        o.addProperty("message", "OK");
        return json(200, o);
    }

    private static MockResponse error(int code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        o.addProperty("error", text);
        return json(code, o);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], v == null ? null : v.toString());
        }
        return o;
    }

    /** Parses the client's ISO dates (yyyy-MM-dd'T'HH:mm:ss.SSS with +0000, +00:00 or Z) to Unix seconds. */
    static Long isoSeconds(String text) {
        if (text == null || text.isEmpty()) return null;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]", Locale.US);
        return OffsetDateTime.parse(text.trim().replace(' ', '+'), f).toEpochSecond();
    }

    // ------------------------------------------------------------------ ownership checks

    private CameraState.Nvr nvr(Req r) {
        int id = r.id("nvr");
        return r.user.nvrIds.contains(id) ? state.nvrs.get(id) : null;
    }

    private CameraState.Camera camera(Req r) {
        CameraState.Camera c = state.cameras.get(r.id("camera"));
        return c != null && r.user.nvrIds.contains(c.nvrId) ? c : null;
    }

    private static MockResponse noNvr() {
        return error(404, "NVR not found");
    }

    private static MockResponse noCamera() {
        return error(404, "Camera not found");
    }

    // ------------------------------------------------------------------ endpoints

    private void addRoutes() {
        String api = CameraPaths.API;

        // Session
        open("POST", api, CameraPaths.LOGIN, r -> {
            JsonObject b = r.json();
            String name = b.has("username") ? CameraState.str(b, "username") : CameraState.str(b, "email");
            CameraState.User u = state.userByEmail(name);
            if (u == null || u.password == null || !u.password.equals(CameraState.str(b, "password"))) {
                return error(401, "Invalid e-mail or password");
            }
            String token = CameraState.token("s_");
            state.sessions.put(token, u.id);
            return message(obj("token", token, "user", state.userJson(u)));
        });
        open("POST", api, CameraPaths.OAUTH, r -> {
            Integer id = state.refreshTokens.get(CameraState.str(r.json(), "refresh_token"));
            if (id == null || !state.users.containsKey(id)) return error(401, "Invalid refresh token");
            String token = CameraState.token("s_");
            state.sessions.put(token, id);
            return message(obj("access_token", token, "token", token, "user", state.userJson(state.users.get(id))));
        });
        api("POST", CameraPaths.LOGOUT, r -> {
            state.sessions.remove(CameraPreview.sessionFromCookie(r.raw.getHeader("Cookie")));
            return ok();
        });

        // Users
        api("GET", CameraPaths.GET_USER_BY_EMAIL, r -> {
            CameraState.User u = state.userByEmail(r.param("email"));
            return u == null ? error(404, "User not found") : message(state.userJson(u));
        });
        open("POST", api, CameraPaths.REGISTER_USER, r -> {
            JsonObject b = r.json();
            String email = CameraState.str(b, "email");
            String password = CameraState.str(b, "password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) return error(400, "E-mail and password are required");
            if (state.userByEmail(email) != null) return error(409, "E-mail already registered");
            CameraState.User u = new CameraState.User();
            u.id = state.newId();
            u.email = email;
            u.password = password;
            u.firstName = CameraState.str(b, "first_name");
            u.lastName = CameraState.str(b, "last_name");
            state.users.put(u.id, u);
            return message(state.userJson(u));
        });
        api("PUT", CameraPaths.CHANGE_PASSWORD, r -> {
            String pw = CameraState.str(r.json(), "password");
            if (pw == null || pw.isEmpty()) return error(400, "Password is required");
            r.user.password = pw;
            return ok();
        });
        api("POST", CameraPaths.CREATE_DEVICE, r -> {
            if (r.id("user") != r.user.id) return error(403, "Not your user");
            JsonObject d = r.json().deepCopy();
            d.addProperty("id", state.newId());
            r.user.devices.add(d);
            return message(d);
        });

        // NVRs
        api("GET", CameraPaths.GET_NVRS, r -> {
            JsonArray list = new JsonArray();
            for (int id : r.user.nvrIds) if (state.nvrs.containsKey(id)) list.add(state.nvrJson(state.nvrs.get(id), r.user.id));
            return message(list);
        });
        api("GET", CameraPaths.GET_NVR_CAMERAS, r -> {
            CameraState.Nvr n = nvr(r);
            if (n == null) return noNvr();
            return message(state.nvrJson(n, r.user.id).get("cameras"));
        });
        api("GET", CameraPaths.NVR_TIMEZONE, r -> {
            CameraState.Nvr n = nvr(r);
            return n == null ? noNvr() : message(obj("time_zone", n.timeZone));
        });
        api("PUT", CameraPaths.NVR_TIMEZONE, r -> {
            CameraState.Nvr n = nvr(r);
            if (n == null) return noNvr();
            String tz = CameraState.str(r.json(), "time_zone");
            if (tz == null || tz.isEmpty()) return error(400, "time_zone is required");
            n.timeZone = tz;
            return message(obj("time_zone", n.timeZone));
        });
        api("GET", CameraPaths.IS_NVR_ONLINE, r -> {
            CameraState.Nvr n = nvr(r);
            return n == null ? noNvr() : message(obj("online", String.valueOf(n.online)));
        });
        api("PUT", CameraPaths.NVR_CHANGE_NAME, r -> {
            CameraState.Nvr n = nvr(r);
            if (n == null) return noNvr();
            String name = CameraState.str(r.json(), "name");
            if (name == null || name.trim().isEmpty()) return error(400, "name is required");
            n.name = name;
            return message(state.nvrJson(n, r.user.id));
        });
        api("DELETE", CameraPaths.NVR_DETACH_USER, r -> {
            if (r.id("user") != r.user.id) return error(403, "Not your user");
            if (!r.user.nvrIds.remove(r.id("nvr"))) return noNvr();
            return ok();
        });
        api("POST", CameraPaths.NVR_DETACH_USER, r -> {
            if (r.id("user") != r.user.id) return error(403, "Not your user");
            if (!state.nvrs.containsKey(r.id("nvr"))) return noNvr();
            r.user.nvrIds.add(r.id("nvr"));
            return ok();
        });
        api("GET", CameraPaths.NVR_RECORDING_SCHEDULES, r -> {
            if (nvr(r) == null) return noNvr();
            JsonArray list = new JsonArray();
            for (JsonObject s : state.schedules.values()) if (s.get("nvr_id").getAsInt() == r.id("nvr")) list.add(s);
            return message(list);
        });
        api("POST", CameraPaths.NVR_RECORDING_SCHEDULES, r -> {
            if (nvr(r) == null) return noNvr();
            JsonObject s = r.json().deepCopy();
            s.addProperty("id", state.newId());
            s.addProperty("nvr_id", r.id("nvr"));
            state.schedules.put(s.get("id").getAsInt(), s);
            return message(s);
        });
        api("PUT", CameraPaths.NVR_UPDATE_RECORDING_SCHEDULE, r -> {
            JsonObject s = state.schedules.get(r.id("schedule"));
            if (nvr(r) == null || s == null || s.get("nvr_id").getAsInt() != r.id("nvr")) return error(404, "Schedule not found");
            for (Map.Entry<String, JsonElement> e : r.json().entrySet()) {
                if (!e.getKey().equals("id") && !e.getKey().equals("nvr_id")) s.add(e.getKey(), e.getValue());
            }
            return message(s);
        });

        // Alerts (every alert path builder gets (nvrId, alertId) at run time)
        api("GET", CameraPaths.NVR_ALERTS, r -> {
            if (nvr(r) == null) return noNvr();
            JsonArray list = new JsonArray();
            for (CameraState.Alert a : state.alerts.values()) if (a.nvrId == r.id("nvr")) list.add(CameraState.alertJson(a));
            return message(list);
        });
        api("POST", CameraPaths.NVR_ALERTS, r -> {
            if (nvr(r) == null) return noNvr();
            JsonObject b = r.json();
            CameraState.Alert a = new CameraState.Alert();
            a.id = state.newId();
            a.nvrId = r.id("nvr");
            a.name = CameraState.str(b, "name");
            a.typeId = b.has("alert_type_id") ? b.get("alert_type_id").getAsInt() : 1;
            a.startAt = CameraState.str(b, "start_at");
            a.endAt = CameraState.str(b, "end_at");
            a.url = CameraState.str(b, "url");
            a.days = CameraState.str(b, "days");
            if (a.name == null || a.name.isEmpty()) return error(400, "name is required");
            state.alerts.put(a.id, a);
            return message(CameraState.alertJson(a));
        });
        api("DELETE", CameraPaths.DELETE_ALERT, r -> {
            CameraState.Alert a = state.alerts.get(r.id("alert"));
            if (nvr(r) == null || a == null || a.nvrId != r.id("nvr")) return error(404, "Alert not found");
            state.alerts.remove(a.id);
            return ok();
        });
        api("POST", CameraPaths.ASSOCIATE_CAMERA_TO_ALERT, r -> {
            CameraState.Alert a = state.alerts.get(r.id("alert"));
            if (nvr(r) == null || a == null || a.nvrId != r.id("nvr")) return error(404, "Alert not found");
            CameraState.Camera c = state.cameras.get(r.json().get("camera_id").getAsInt());
            if (c == null || c.nvrId != a.nvrId) return noCamera();
            if (!a.cameraIds.contains(c.id)) a.cameraIds.add(c.id);
            return message(CameraState.alertJson(a));
        });
        api("POST", CameraPaths.ASSOCIATE_USER_TO_ALERT, r -> {
            CameraState.Alert a = state.alerts.get(r.id("alert"));
            if (nvr(r) == null || a == null || a.nvrId != r.id("nvr")) return error(404, "Alert not found");
            a.users.add(r.json().deepCopy());
            return message(CameraState.alertJson(a));
        });

        // Views and cameras
        api("GET", CameraPaths.GET_VIEWS, r -> {
            JsonArray list = new JsonArray();
            for (CameraState.View v : state.views.values()) if (v.userId == r.user.id) list.add(state.viewJson(v));
            return message(list);
        });
        api("GET", CameraPaths.GET_VIEW_CAMERAS, r -> {
            CameraState.View v = state.views.get(r.id("view"));
            if (v == null || v.userId != r.user.id) return error(404, "View not found");
            JsonArray list = new JsonArray();
            for (int id : v.cameraIds) {
                CameraState.Camera c = state.cameras.get(id);
                if (c != null && r.user.nvrIds.contains(c.nvrId)) list.add(state.cameraJson(c));
            }
            return message(list);
        });
        api("GET", CameraPaths.GET_CAMERAS, r -> {
            JsonArray list = new JsonArray();
            for (CameraState.Camera c : state.camerasOf(r.user)) list.add(state.cameraJson(c));
            return message(list);
        });
        api("GET", CameraPaths.GET_CAMERA_BY_MAC, r -> {
            CameraState.Camera c = state.cameraByMac(r.param("mac"));
            if (c == null || !r.user.nvrIds.contains(c.nvrId)) return noCamera();
            JsonArray list = new JsonArray();
            list.add(state.cameraJson(c));
            return message(list);
        });
        api("GET", CameraPaths.CAMERA_SETTINGS, r -> {
            CameraState.Camera c = camera(r);
            return c == null ? noCamera() : message(c.settings);
        });
        api("POST", CameraPaths.CAMERA_SETTINGS, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            String name = CameraState.str(r.json(), "name");
            if (name == null || name.isEmpty() || !r.json().has("value")) return error(400, "name and value are required");
            c.settings.add(name, r.json().get("value"));
            return message(obj("camera_id", c.id, "name", name, "value", r.json().get("value")));
        });
        api("POST", CameraPaths.DO_PTZ_COMMAND, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            String command = CameraState.str(r.json(), "command");
            List<String> known = Arrays.asList("up", "down", "left", "right", "goto_home", "zoom_in", "zoom_out", "goto_absolute");
            if (!c.ptz) return error(400, "Camera has no PTZ");
            if (!known.contains(command)) return error(400, "Unknown PTZ command " + command);
            if (command.startsWith("zoom") && !c.zoom) return error(400, "Camera has no zoom");
            c.lastPtzCommand = command;
            return ok();
        });
        api("GET", CameraPaths.GET_CAMERA_RECORDING_STATUS, r -> {
            CameraState.Camera c = camera(r);
            return c == null ? noCamera() : message(obj("details", obj("is_suspended", c.suspended)));
        });
        api("POST", CameraPaths.CAMERA_SUSPEND_RECORDING, r -> setRecording(r, true));
        api("POST", CameraPaths.CAMERA_RESUME_RECORDING, r -> setRecording(r, false));
        Handler live = r -> {
            CameraState.Camera c = camera(r);
            return c == null ? noCamera() : message(obj("uri", root + CameraPaths.MEDIA_LIVE.replace("{camera}", String.valueOf(c.id))));
        };
        api("GET", CameraPaths.GET_HLS_LIVE_CLIP, live);
        api("GET", CameraPaths.GET_H264_LIVE_CLIP, live);
        api("GET", CameraPaths.GET_TWO_WAY_AUDIO_ENDPOINT, r -> {
            CameraState.Camera c = camera(r);
            return c == null ? noCamera() : message(obj("uri", root + CameraPaths.MEDIA_TALK.replace("{camera}", String.valueOf(c.id))));
        });

        // Archive
        api("GET", CameraPaths.GET_ARCHIVE_DAYS, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            TreeSet<String> days = new TreeSet<>();
            for (CameraState.Clip clip : state.clips) {
                if (clip.cameraId != c.id) continue;
                for (long t = clip.start; t < clip.end; t = CameraState.dayStart(LocalDate.parse(CameraState.utcDay(t)).plusDays(1))) {
                    days.add(CameraState.utcDay(t));
                }
            }
            JsonArray list = new JsonArray();
            for (String d : days) list.add(d);
            return message(obj("days", list));
        });
        api("GET", CameraPaths.GET_CLIP_TIMES, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            Long start = isoSeconds(r.query("start"));
            Long end = isoSeconds(r.query("end"));
            long from = start == null ? Long.MIN_VALUE : start;
            long to = end == null ? Long.MAX_VALUE : end;
            TreeMap<String, JsonArray> byDay = new TreeMap<>();
            for (CameraState.Clip clip : state.clips) {
                if (clip.cameraId != c.id) continue;
                long s = Math.max(clip.start, from);
                long e = Math.min(clip.end, to);
                while (s < e) {   // one piece per UTC day
                    String day = CameraState.utcDay(s);
                    long dayEnd = CameraState.dayStart(LocalDate.parse(day).plusDays(1));
                    long pieceEnd = Math.min(e, dayEnd);
                    byDay.computeIfAbsent(day, k -> new JsonArray()).add(obj("start_at", s, "end_at", pieceEnd));
                    s = pieceEnd;
                }
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<String, JsonArray> d : byDay.entrySet()) {
                list.add(obj("day", CameraState.rfc1123(CameraState.dayStart(LocalDate.parse(d.getKey()))), "clips", d.getValue()));
            }
            return message(list);
        });
        Handler archiveClip = r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            Long start = isoSeconds(r.query("start"));
            Long end = isoSeconds(r.query("end"));
            if (start == null || end == null || end <= start) return error(400, "start and end are required");
            boolean recorded = false;
            for (CameraState.Clip clip : state.clips) recorded |= clip.cameraId == c.id && clip.start < end && start < clip.end;
            if (!recorded) return error(404, "No recording in that range");
            String range = start + "-" + end + ".mp4";
            return message(obj("uri", root + CameraPaths.MEDIA_ARCHIVE.replace("{camera}", String.valueOf(c.id)).replace("{range}", range)));
        };
        api("GET", CameraPaths.GET_H264_ARCHIVE_CLIP, archiveClip);
        api("GET", CameraPaths.GET_HLS_ARCHIVE_CLIP, archiveClip);
        api("GET", CameraPaths.GET_TS_ARCHIVE_CLIP, archiveClip);

        // Events
        api("GET", CameraPaths.GET_EVENTS, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            Long start = isoSeconds(r.query("start"));
            Long end = isoSeconds(r.query("end"));
            String type = r.query("event_type_id");
            List<CameraState.Event> found = new ArrayList<>();
            for (CameraState.Event e : state.events.values()) {
                if (e.cameraId != c.id) continue;
                if (type != null && e.typeId != Integer.parseInt(type)) continue;
                if (start != null && e.end < start) continue;
                if (end != null && e.start >= end) continue;
                found.add(e);
            }
            found.sort((a, b) -> Long.compare(a.start, b.start));
            JsonArray list = new JsonArray();
            for (CameraState.Event e : found) list.add(CameraState.eventJson(e, c.nvrId));
            return message(list);
        });
        api("POST", CameraPaths.GET_EVENTS, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            JsonObject b = r.json();
            CameraState.Event e = new CameraState.Event();
            e.id = state.newId();
            e.cameraId = c.id;
            e.userId = r.user.id;
            e.typeId = b.has("event_type_id") ? b.get("event_type_id").getAsInt() : 8;
            Long start = isoSeconds(CameraState.str(b, "start_at"));
            Long end = isoSeconds(CameraState.str(b, "end_at"));
            if (start == null) return error(400, "start_at is required");
            e.start = start;
            e.end = end == null ? start : end;
            e.meta = b.has("meta") ? CameraState.str(b, "meta") : "";
            state.events.put(e.id, e);
            return message(CameraState.eventJson(e, c.nvrId));
        });
        api("DELETE", CameraPaths.DELETE_CAMERA_EVENT, r -> {
            CameraState.Camera c = camera(r);
            CameraState.Event e = state.events.get(r.id("event"));
            if (c == null || e == null || e.cameraId != c.id) return error(404, "Event not found");
            state.events.remove(e.id);
            return ok();
        });

        // Billing: unpaid unless setPaid(true)
        api("GET", CameraPaths.GET_STRIPE_CUSTOMER, r -> message(obj("id", "cus_" + r.user.id, "object", "customer",
                "email", r.user.email, "default_source", null, "sources", obj("object", "list", "data", new JsonArray()))));
        api("POST", CameraPaths.STRIPE_CUSTOMER_SOURCE, r -> {
            if (!state.paid) return error(402, "Your card was declined.");
            return message(obj("id", "card_" + state.newId(), "object", "card", "token", CameraState.str(r.json(), "source")));
        });
        open("POST", api, CameraPaths.STRIPE_CUSTOMER_DEFAULT_SOURCE, r ->
                state.paid ? ok() : error(402, "No such source: " + CameraState.str(r.json(), "source_id")));
        api("GET", CameraPaths.STRIPE_GET_SUBSCRIPTION_PLANS, r -> message(obj("object", "list", "data", state.plans)));
        api("GET", CameraPaths.STRIPE_SUBSCRIPTIONS, r -> {
            JsonArray list = new JsonArray();
            for (CameraState.Subscription s : state.subscriptions.values()) if (s.userId == r.user.id) list.add(CameraState.subscriptionJson(s));
            return message(obj("object", "list", "data", list));
        });
        api("POST", CameraPaths.STRIPE_SUBSCRIPTIONS, r -> {
            if (!state.paid) return error(402, "This customer has no attached payment source");
            JsonObject params = r.json().has("sub_params") ? r.json().getAsJsonObject("sub_params") : new JsonObject();
            String planId = params.has("plan") ? CameraState.str(params, "plan") : CameraState.str(r.json(), "customer_id");
            JsonObject plan = null;
            for (JsonElement p : state.plans) if (CameraState.str(p.getAsJsonObject(), "id").equals(planId)) plan = p.getAsJsonObject();
            if (plan == null) return error(404, "No such plan: " + planId);
            CameraState.Subscription s = new CameraState.Subscription();
            s.id = "sub_" + state.newId();
            s.userId = r.user.id;
            s.status = "active";
            s.plan = plan;
            s.periodEnd = System.currentTimeMillis() / 1000 + 30L * 86400;
            if (params.has("metadata")) s.metadata = params.getAsJsonObject("metadata").deepCopy();
            state.subscriptions.put(s.id, s);
            return message(CameraState.subscriptionJson(s));
        });
        api("PUT", CameraPaths.STRIPE_SUBSCRIPTION, r -> {
            CameraState.Subscription s = state.subscriptions.get(r.param("sub"));
            if (s == null || s.userId != r.user.id) return error(404, "No such subscription");
            JsonObject params = r.json().has("sub_params") ? r.json().getAsJsonObject("sub_params") : new JsonObject();
            if (params.has("metadata")) {
                for (Map.Entry<String, JsonElement> e : params.getAsJsonObject("metadata").entrySet()) s.metadata.add(e.getKey(), e.getValue());
            }
            return message(CameraState.subscriptionJson(s));
        });
        api("DELETE", CameraPaths.STRIPE_SUBSCRIPTION, r -> {
            CameraState.Subscription s = state.subscriptions.get(r.param("sub"));
            if (s == null || s.userId != r.user.id) return error(404, "No such subscription");
            state.subscriptions.remove(s.id);
            s.status = "canceled";
            return message(CameraState.subscriptionJson(s));
        });

        // Environments (a top-level array, read by DebugVueActivity)
        open("GET", api, CameraPaths.GET_ENVIRONMENT_LIST, r -> json(200, state.environments));

        // Absolute URLs handed out above
        routes.add(new Route("GET", "", CameraPaths.MEDIA_ARCHIVE, false, r -> {
            CameraState.Camera c = camera(r);
            String[] range = r.param("range").replace(".mp4", "").split("-");
            return c == null ? noCamera() : mp4(Long.parseLong(range[1]) - Long.parseLong(range[0]));
        }));
        routes.add(new Route("GET", "", CameraPaths.MEDIA_LIVE, false, r -> camera(r) == null ? noCamera() : mp4()));
        routes.add(new Route("POST", "", CameraPaths.MEDIA_TALK, false, r -> {
            CameraState.Camera c = camera(r);
            if (c == null) return noCamera();
            long n = r.raw.getBodySize();
            c.talkBytes += n;
            return message(obj("received", n));
        }));
        open("GET", "", CameraPaths.WEB_QR_REGISTRATION, r -> new MockResponse()
                .setHeader("Content-Type", "text/html; charset=utf-8").setBody(QR_PAGE));
        open("POST", "", CameraPaths.WEB_PAIR, r -> pair(r));

        // Camera gateway single sign-on: answers {"result":{"refresh_token"}} (errors {"err":true,"result":...})
        open("POST", "", CameraPaths.SSO, r -> {
            JsonObject b = r.json();
            String email = CameraState.str(b, "email");
            String token = CameraState.str(b, "token");
            if (email == null || email.isEmpty() || token == null || token.isEmpty()) {
                return json(400, obj("err", true, "result", "email and token are required"));
            }
            CameraState.User u = state.userByEmail(email);
            if (u == null) {
                u = new CameraState.User();
                u.id = state.newId();
                u.email = email;
                u.firstName = email.split("@")[0];
                u.lastName = "";
                state.users.put(u.id, u);
            }
            String refresh = CameraState.token("r_");
            state.refreshTokens.put(refresh, u.id);
            return json(200, obj("result", obj("refresh_token", refresh)));
        });
    }

    private MockResponse setRecording(Req r, boolean suspended) {
        CameraState.Camera c = camera(r);
        if (c == null) return noCamera();
        c.suspended = suspended;
        preview.pushRecording(c);
        return message(obj("details", obj("is_suspended", c.suspended)));
    }

    /**
     * The page's "camera scanned": the new camera joins the session's (or the latest) user as a cloud
     * camera, its own NVR with the camera's MAC (the client finds it by that MAC among the NVRs and
     * lists it in its "All Cloud Cameras" view).
     */
    private MockResponse pair(Req r) {
        CameraState.User u = r.user;
        if (u == null && !state.sessions.isEmpty()) {
            Integer last = null;
            for (Integer id : state.sessions.values()) last = id;
            u = state.users.get(last);
        }
        if (u == null) return error(401, "Sign in first");
        CameraState.Nvr n = new CameraState.Nvr();
        n.id = state.newId();
        n.mac = String.format(Locale.US, "A0B1C2%06X", n.id);
        n.name = "Camera " + n.id;
        n.timeZone = "UTC";
        state.nvrs.put(n.id, n);
        u.nvrIds.add(n.id);
        CameraState.Camera c = new CameraState.Camera();
        c.id = state.newId();
        c.nvrId = n.id;
        c.mac = n.mac;
        c.name = n.name;
        c.settings = CameraState.defaultSettings();
        state.cameras.put(c.id, c);
        return json(200, obj("mac_address", c.mac));
    }

    private static MockResponse mp4() {
        okio.Buffer b = new okio.Buffer().write(CameraPreview.placeholderMp4());
        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(b);
    }

    /** An archive clip of the range's length: a movie header that says so, and no samples (the player stand-in draws none). */
    private static MockResponse mp4(long seconds) {
        byte[] head = CameraPreview.placeholderMp4();
        java.nio.ByteBuffer moov = java.nio.ByteBuffer.allocate(116);
        moov.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt((int) (seconds * 1000)).putInt(0x00010000).putShort((short) 0x0100);
        okio.Buffer b = new okio.Buffer().write(head, 0, 24).write(moov.array()).write(head, 24, head.length - 24);
        return new MockResponse().setHeader("Content-Type", "video/mp4").setBody(b);
    }

    private static final String QR_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Add camera</title></head>\n"
            + "<body style=\"font-family:sans-serif;background:#fff;color:#123\">\n"
            + "<h2>Add camera</h2>\n<p>Show this code to the camera:</p>\n<pre id=\"qr\" style=\"font-size:20px;border:4px solid #123;padding:12px\"></pre>\n"
            + "<label>Wi-Fi password <input id=\"pw\" type=\"password\"></label>\n"
            + "<button id=\"scanned\">Camera scanned</button> <button id=\"done\">Done</button>\n<p id=\"status\"></p>\n"
            + "<script>\n"
            + "var bridge = window.androidHandler;\n"
            + "function call(name, obj) { if (bridge && bridge[name]) bridge[name](JSON.stringify(obj || {})); }\n"
            + "var ssid = localStorage.getItem('ssid') || '';\n"
            + "document.getElementById('pw').value = localStorage.getItem('password') || '';\n"
            + "function draw() { document.getElementById('qr').textContent = '#W:' + ssid + '#K:' + document.getElementById('pw').value + '#'; }\n"
            + "draw();\ncall('adjustBrightness', {brightness: 100});\n"
            + "document.getElementById('pw').oninput = function () { draw(); call('setSSIDPassword', {ssid: ssid, ssid_password: this.value}); };\n"
            + "document.getElementById('scanned').onclick = function () {\n"
            + "  call('showLoading');\n"
            + "  fetch('" + CameraPaths.WEB_PAIR + "', {method: 'POST', credentials: 'include'}).then(function (r) { return r.json(); }).then(function (j) {\n"
            + "    call('hideLoading');\n"
            + "    if (j.mac_address) { call('getMACAddress', {mac_address: j.mac_address}); document.getElementById('status').textContent = 'Added ' + j.mac_address; }\n"
            + "    else document.getElementById('status').textContent = j.message;\n"
            + "  }, function () { call('hideLoading'); });\n};\n"
            + "document.getElementById('done').onclick = function () { call('userDone'); };\n"
            + "</script>\n</body></html>\n";
}
