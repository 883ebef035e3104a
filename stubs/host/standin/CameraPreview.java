/*
 * Stand-in (test host): the camera cloud's live preview server (socket.io on 127.0.0.1). A client that
 * holds a session cookie emits "watch", "ready" and "ignore" with a channel name "<MAC>.<KIND>"; it gets
 * placeholder JPEG frames on SMALL/LARGE and placeholder AAC chunks on AUDIO, one per "ready", and the
 * camera's state on RECORDING ("true"/"false") and MOTION ({"active":bool}), all as binary payloads.
 * Frame sending is bounded per subscription and stops on "ignore", disconnect and stop().
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

final class CameraPreview {

    /** Most frames or chunks one subscription gets before the client must watch again. */
    static final int MAX_FRAMES = 3000;
    private static final long FIRST_DELAY_MS = 100, SMALL_DELAY_MS = 500, LARGE_DELAY_MS = 200, AUDIO_DELAY_MS = 1000;

    private final CameraState state;
    private SocketIOServer server;
    private ScheduledExecutorService timer;
    private int port;
    private volatile boolean running;
    /** client → channel → its subscription */
    private final Map<UUID, Map<String, Sub>> subs = new ConcurrentHashMap<>();
    private final Map<UUID, SocketIOClient> clients = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> sent = new ConcurrentHashMap<>();

    private static final class Sub {
        int frames;
        boolean pending;
    }

    CameraPreview(CameraState state) {
        this.state = state;
    }

    String url() {
        return "http://127.0.0.1:" + port;
    }

    static String sessionFromCookie(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith("session=")) return p.substring("session=".length());
        }
        return null;
    }

    void start() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setAuthorizationListener(data -> userOf(data.getHttpHeaders().get("Cookie")) != null);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            clients.put(client.getSessionId(), client);
            subs.put(client.getSessionId(), new ConcurrentHashMap<>());
        });
        server.addDisconnectListener(client -> {
            clients.remove(client.getSessionId());
            subs.remove(client.getSessionId());
        });
        server.addEventListener("watch", String.class, (client, channel, ack) -> watch(client, channel));
        server.addEventListener("ready", String.class, (client, channel, ack) -> ready(client, channel));
        server.addEventListener("ignore", String.class, (client, channel, ack) -> {
            Map<String, Sub> mine = subs.get(client.getSessionId());
            if (mine != null && channel != null) mine.remove(channel);
        });
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "camera-preview-frames");
            t.setDaemon(true);
            return t;
        });
        running = true;
        server.start();
    }

    void stop() {
        running = false;
        if (timer != null) timer.shutdownNow();
        subs.clear();
        clients.clear();
        SocketIOServer s = server;
        if (s != null) {
            // netty's graceful stop waits seconds for quiet; nothing is sent any more, so it may finish in the background
            Thread t = new Thread(s::stop, "camera-preview-stop");
            t.setDaemon(true);
            t.start();
        }
    }

    int framesSent(String channel) {
        AtomicInteger n = sent.get(channel);
        return n == null ? 0 : n.get();
    }

    private Integer userOf(String cookie) {
        String token = sessionFromCookie(cookie);
        synchronized (state) {
            return token == null ? null : state.sessions.get(token);
        }
    }

    /** The camera of a channel, if the client's user owns it. */
    private CameraState.Camera cameraOf(SocketIOClient client, String channel) {
        int dot = channel.lastIndexOf('.');
        if (dot < 0) return null;
        Integer userId = userOf(client.getHandshakeData().getHttpHeaders().get("Cookie"));
        synchronized (state) {
            CameraState.Camera c = state.cameraByMac(channel.substring(0, dot));
            CameraState.User u = userId == null ? null : state.users.get(userId);
            return c != null && u != null && u.nvrIds.contains(c.nvrId) ? c : null;
        }
    }

    private static String kind(String channel) {
        return channel.substring(channel.lastIndexOf('.') + 1);
    }

    private void watch(SocketIOClient client, String channel) {
        Map<String, Sub> mine = subs.get(client.getSessionId());
        if (mine == null || channel == null) return;
        CameraState.Camera c = cameraOf(client, channel);
        if (c == null) return;
        switch (kind(channel)) {
            case "SMALL": case "LARGE": case "AUDIO":
                Sub sub = mine.computeIfAbsent(channel, k -> new Sub());
                synchronized (sub) {
                    sub.frames = 0;
                }
                schedule(client, channel, sub, FIRST_DELAY_MS);
                break;
            case "RECORDING":
                mine.putIfAbsent(channel, new Sub());
                send(client, channel, recordingPayload(c));
                break;
            case "MOTION":
                mine.putIfAbsent(channel, new Sub());
                send(client, channel, motionPayload(false));
                break;
            default:
                break;
        }
    }

    private void ready(SocketIOClient client, String channel) {
        Map<String, Sub> mine = subs.get(client.getSessionId());
        Sub sub = mine == null || channel == null ? null : mine.get(channel);
        if (sub == null) return;
        String kind = kind(channel);
        long delay = kind.equals("LARGE") ? LARGE_DELAY_MS : kind.equals("AUDIO") ? AUDIO_DELAY_MS : SMALL_DELAY_MS;
        schedule(client, channel, sub, delay);
    }

    private void schedule(SocketIOClient client, String channel, Sub sub, long delayMs) {
        synchronized (sub) {
            if (!running || sub.pending || sub.frames >= MAX_FRAMES) return;
            sub.pending = true;
        }
        try {
            timer.schedule(() -> sendFrame(client, channel, sub), delayMs, TimeUnit.MILLISECONDS);
        } catch (RuntimeException stopped) {
            // the timer was shut down
        }
    }

    private void sendFrame(SocketIOClient client, String channel, Sub sub) {
        int n;
        synchronized (sub) {
            sub.pending = false;
            Map<String, Sub> mine = subs.get(client.getSessionId());
            if (!running || !client.isChannelOpen() || mine == null || mine.get(channel) != sub) return;
            n = ++sub.frames;
        }
        CameraState.Camera c = cameraOf(client, channel);
        if (c == null) return;
        String kind = kind(channel);
        byte[] payload = kind.equals("AUDIO") ? placeholderAac()
                : jpeg(c.mac, n, kind.equals("LARGE") ? 640 : 160, kind.equals("LARGE") ? 360 : 90);
        send(client, channel, payload);
    }

    private void send(SocketIOClient client, String channel, byte[] payload) {
        client.sendEvent(channel, payload);
        sent.computeIfAbsent(channel, k -> new AtomicInteger()).incrementAndGet();
    }

    void pushRecording(CameraState.Camera c) {
        push(CameraState.normalMac(c.mac) + ".RECORDING", recordingPayload(c));
    }

    void pushMotion(String mac, boolean active) {
        push(CameraState.normalMac(mac) + ".MOTION", motionPayload(active));
    }

    private void push(String channel, byte[] payload) {
        for (Map.Entry<UUID, Map<String, Sub>> e : subs.entrySet()) {
            SocketIOClient client = clients.get(e.getKey());
            if (client != null && e.getValue().containsKey(channel)) send(client, channel, payload);
        }
    }

    private static byte[] recordingPayload(CameraState.Camera c) {
        return String.valueOf(!c.suspended).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] motionPayload(boolean active) {
        return ("{\"active\":" + active + "}").getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ placeholder media

    /** A solid image in the camera's colour with the frame number drawn as seven-segment digits. */
    static byte[] jpeg(String mac, int frame, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = mac.hashCode();
        g.setColor(new Color(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        int h = height / 3, w = h / 2, t = Math.max(2, h / 10);
        String digits = String.valueOf(frame);
        int x = (width - digits.length() * (w + 2 * t)) / 2, y = (height - h) / 2;
        // segments a b c d e f g
        int[] masks = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        for (char ch : digits.toCharArray()) {
            int m = masks[ch - '0'];
            if ((m & 1) != 0) g.fillRect(x, y, w, t);
            if ((m & 2) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((m & 4) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((m & 8) != 0) g.fillRect(x, y + h - t, w, t);
            if ((m & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((m & 32) != 0) g.fillRect(x, y, t, h / 2);
            if ((m & 64) != 0) g.fillRect(x, y + h / 2 - t / 2, w, t);
            x += w + 2 * t;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One ADTS frame header (AAC-LC, 8 kHz, mono) around a short placeholder payload. */
    static byte[] placeholderAac() {
        byte[] payload = {0x01, 0x40, 0x20, 0x07};
        int len = 7 + payload.length;
        byte[] f = new byte[len];
        f[0] = (byte) 0xFF;
        f[1] = (byte) 0xF1;                                  // MPEG-4, no CRC
        f[2] = (byte) ((1 << 6) | (11 << 2));                // AAC-LC, 8000 Hz
        f[3] = (byte) ((1 << 6) | ((len >> 11) & 0x3));      // one channel
        f[4] = (byte) ((len >> 3) & 0xFF);
        f[5] = (byte) (((len & 0x7) << 5) | 0x1F);
        f[6] = (byte) 0xFC;
        System.arraycopy(payload, 0, f, 7, payload.length);
        return f;
    }

    /** A small MP4 header (ftyp and an empty mdat): placeholder bytes for archive and live clips. */
    static byte[] placeholderMp4() {
        return new byte[] {
            0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
            0, 0, 0, 8, 'm', 'd', 'a', 't'
        };
    }
}
