/*
 * Stand-in for the openers (and the hub, their relay) in set-up mode: devices, so a plain stand-in.
 * The phone joins a unit's own access point and speaks GDOSocket's protocol to it on the set-up
 * address, port 3030: JSON-RPC requests (gdoGetMasterUnitInfo 1304, gdoSetServerInfo 1303,
 * gdoSetAuthInfo 1302, gdoScan 1301, gdoSetWlanProfile 1305 and its reset 1306) and the firmware
 * update (gdoOtaStart, then the unit's own HTTP PUT and GET, which the phone answers). Every answer
 * comes from the unit's state, seeded from stubs/host/setup-seed.json with the units and the Wi-Fi
 * networks around them. A unit given a Wi-Fi profile whose passphrase its network takes joins that
 * network and connects to the cloud stand-in with the auth info it was given; given a wrong one, it
 * fails to join and stays off the cloud. A unit that joined its network leaves set-up mode: its
 * access point goes, with the phone's connection to it. Only the unit whose access point the phone has joined
 * (the device shell's wifi command) answers on 127.0.0.1:3030.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quasalor.techtronic.util.GDOConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SetupDevice {

    public static final int PORT = 3030;

    /** One unit in set-up mode: its device info and what the phone has given it. */
    public static final class Unit {
        final JsonObject info;
        public final String accessPoint;
        volatile JsonObject serverInfo, authInfo, profile;
        volatile boolean onHomeNetwork;
        volatile byte[] firmware;
        volatile String firmwarePath;

        Unit(JsonObject info) {
            this.info = info;
            String mac = info.get("macAddress").getAsString().replace(":", "");
            boolean hub = GDOConstants.DEVICE_TYPE_GDA_500.equals(info.get("deviceTypeVarName").getAsString());
            accessPoint = (hub ? GDOConstants.HUB_AP : GDOConstants.GDO_WIFI) + " " + mac.substring(mac.length() - 4);
        }

        public String varName() {
            return info.get("varName").getAsString();
        }

        /** The auth info the phone set (apiKey, regPin, secret), or null. */
        public JsonObject authInfo() {
            return authInfo;
        }

        public boolean onHomeNetwork() {
            return onHomeNetwork;
        }

        /** The firmware image the phone sent, or null. */
        public byte[] firmware() {
            return firmware;
        }
    }

    private final ServerSocket server;
    private final CloudServer cloud;
    private final Map<String, Unit> units = new LinkedHashMap<>();
    private final JsonArray networks;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private volatile Unit joined;

    private SetupDevice(ServerSocket server, CloudServer cloud, JsonObject seed) {
        this.server = server;
        this.cloud = cloud;
        for (JsonElement e : seed.getAsJsonArray("units")) {
            Unit u = new Unit(e.getAsJsonObject());
            units.put(u.varName(), u);
        }
        networks = seed.getAsJsonArray("networks");
    }

    /** Listens on 127.0.0.1:3030, the port GDOSocket keeps; fails clearly when it is taken. */
    public static SetupDevice start(String seedPath, CloudServer cloud) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        try {
            server.bind(new InetSocketAddress("127.0.0.1", PORT));
        } catch (BindException e) {
            server.close();
            throw new IllegalStateException("127.0.0.1:" + PORT + " is busy; the opener's set-up stand-in needs it", e);
        }
        SetupDevice device = new SetupDevice(server, cloud, JsonParser.parseString(seed).getAsJsonObject());
        Thread accept = new Thread(device::accept, "setup-device");
        accept.setDaemon(true);
        accept.start();
        return device;
    }

    public void shutdown() throws IOException {
        server.close();
        for (Socket s : connections) s.close();
    }

    public Unit unit(String varName) {
        return units.get(varName);
    }

    /** A unit's access point when ssid names the unit by its varName, else ssid itself. */
    public String accessPoint(String ssid) {
        Unit u = units.get(ssid);
        return u == null ? ssid : u.accessPoint;
    }

    /** The phone joined the network ssid: the unit broadcasting it, if any, now answers. */
    public void phoneJoined(String ssid) {
        joined = null;
        for (Unit u : units.values()) if (u.accessPoint.equals(ssid)) joined = u;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "setup-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /* ---------------------------------- one connection ---------------------------------- */

    private void serve(Socket socket) {
        String otaStage = null;
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                Unit unit = joined;
                if (c == '{') {
                    JsonObject request = JsonParser.parseString(readJson(in)).getAsJsonObject();
                    if (unit == null) return; // nothing is at the set-up address on this network
                    if ("gdoOtaStart".equals(str(request, "method"))) {
                        otaStage = "PUT";
                        write(out, "PUT /ota HTTP/1.1\r\nHost: " + GDOConstants.WIFI_CONFIG_IP
                                + "\r\nContent-Length: 0\r\n\r\n");
                    } else {
                        answer(unit, request, out);
                    }
                } else if (c == 'H' && otaStage != null && unit != null) {
                    byte[] body = readHttpBody(in);
                    if (otaStage.equals("PUT")) {
                        JsonObject update = JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                                .getAsJsonObject().getAsJsonObject("result").getAsJsonArray("AppUpdate").get(0).getAsJsonObject();
                        String path = update.get("url").getAsString().replaceFirst("^[a-z]+://[^/]*", "");
                        unit.firmwarePath = path;
                        otaStage = "GET";
                        write(out, "GET " + path + " HTTP/1.1\r\nHost: " + GDOConstants.WIFI_CONFIG_IP + "\r\n\r\n");
                    } else {
                        unit.firmware = body;
                        return; // the unit reboots to flash it, ending the connection
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the phone closed the connection, or sent what a unit cannot read
        } finally {
            connections.remove(socket);
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The rest of a JSON object whose opening brace was read. */
    private static String readJson(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder("{");
        int depth = 1;
        boolean quoted = false, escaped = false;
        while (depth > 0) {
            int c = in.read();
            if (c == -1) throw new IOException("closed inside a request");
            text.append((char) c);
            if (escaped) escaped = false;
            else if (quoted) {
                if (c == '\\') escaped = true;
                else if (c == '"') quoted = false;
            } else if (c == '"') quoted = true;
            else if (c == '{') depth++;
            else if (c == '}') depth--;
        }
        return text.toString();
    }

    /** An HTTP response whose first byte was read: its header, then Content-Length bytes of body. */
    private static byte[] readHttpBody(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write('H');
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c == -1) throw new IOException("closed inside a header");
            head.write(c);
        }
        int length = 0;
        for (String line : head.toString("ISO-8859-1").split("\r\n"))
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r == -1) throw new IOException("closed inside a body");
            n += r;
        }
        return body;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /* ---------------------------------- the JSON-RPC answers ---------------------------------- */

    private void answer(Unit unit, JsonObject request, OutputStream out) throws IOException {
        String method = str(request, "method");
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", request.get("id"));
        Runnable after = null;
        switch (method == null ? "" : method) {
            case "gdoGetMasterUnitInfo":
                reply.add("result", unit.info.deepCopy());
                break;
            case "gdoSetServerInfo":
                unit.serverInfo = params;
                reply.addProperty("result", true);
                break;
            case "gdoSetAuthInfo":
                unit.authInfo = params;
                reply.addProperty("result", true);
                break;
            case "gdoScan": {
                JsonArray seen = new JsonArray();
                for (JsonElement e : networks) {
                    JsonObject n = e.getAsJsonObject().deepCopy();
                    n.remove("passphrase");
                    seen.add(n);
                }
                reply.add("result", seen);
                break;
            }
            case "gdoSetWlanProfile":
                if (params.has("reset") && params.get("reset").getAsBoolean()) {
                    unit.profile = null;
                    unit.onHomeNetwork = false;
                } else {
                    unit.profile = params;
                    after = () -> joinHomeNetwork(unit);
                }
                reply.addProperty("result", true);
                break;
            default: {
                JsonObject error = new JsonObject();
                error.addProperty("code", -32601);
                error.addProperty("message", "Method not found");
                reply.add("error", error);
            }
        }
        write(out, reply.toString());
        if (after != null) after.run();
    }

    /** Whether the seeded Wi-Fi network ssid takes the passphrase (a unit's or a camera module's). */
    public boolean takes(String ssid, String passphrase) {
        for (JsonElement e : networks) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("ssid").getAsString().equals(ssid)) return n.get("passphrase").getAsString().equals(passphrase);
        }
        return false;
    }

    /**
     * The unit leaves set-up mode for the network in its profile. The network takes it only with
     * its passphrase; then the unit connects to the cloud with the auth info it was given.
     */
    private void joinHomeNetwork(Unit unit) {
        JsonObject profile = unit.profile;
        JsonObject auth = unit.authInfo;
        unit.onHomeNetwork = takes(str(profile, "ssid"), str(profile, "passphrase"));
        if (!unit.onHomeNetwork) return;
        // out of set-up mode: its access point goes, and the phone's connection with it
        if (joined == unit) joined = null;
        for (Socket s : connections) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        if (auth != null) {
            cloud.unitConnected(unit.varName(), str(unit.info, "deviceTypeVarName"), str(auth, "regPin"),
                    str(auth, "apiKey"), str(unit.info, "appVersion"));
        }
    }
}
