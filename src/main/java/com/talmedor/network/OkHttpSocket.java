/*
 * Wraps an OkHttp websocket to keep one session socket alive and pass its events to registered
 * listeners. connect closes any previous socket on a background thread and enqueues a new
 * WebSocketCall with this object as the callback. onOpen stores the socket, sends a "pong" text
 * and starts a ping loop on the main looper. Each sent ping raises pingCount and each pong resets
 * it, and three unanswered pings make ping call connect again. Unless close has set killSocket,
 * onFailure reports the error and schedules connect seven seconds later, while incoming text is
 * filtered for heartbeats, "Unauthorized", open frames and repeated values before listeners see
 * it.
 */
package com.talmedor.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;
import com.talmedor.Constants;
import com.talmedor.models.TiWiSocketResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Session socket implementation backed by an OkHttp websocket
 */
public class OkHttpSocket implements TiWiSocket, WebSocketListener {

    /**
     * Supplies the OkHttpClient used by each new WebSocketCall in connect.
     */
    private OkHttpTiWiClient client;
    private String url;
    /**
     * Listeners can be added or removed from other threads while emitMessage is delivering, so a
     * copy-on-write list is used.
     */
    private List<SocketListener> listeners;
    /**
     * Set only in onOpen and never cleared, so after a close it still refers to the old socket
     * until the next onOpen replaces it.
     */
    private WebSocket socket;
    /**
     * killSocket is set by close and cleared by connect, and it stops reconnects in onFailure and
     * in the send error path; isOpen is true from onOpen until onClose or onFailure.
     */
    private boolean killSocket, isOpen;

    private final String TAG = "OkHttpSocket";

    /**
     * Holds at most one pending reconnect; connect, close and onFailure each shut the previous
     * executor down, so an old reconnect cannot fire later.
     */
    private ScheduledExecutorService worker;
    private static final int RECONNECT_DELAY = 7;

    /**
     * Posts to the main looper; removeCallbacksAndMessages(null) on it is how the ping loop is
     * stopped.
     */
    private Handler pingHandler;
    /**
     * Milliseconds between pings, passed to postDelayed; both constants setPingFast picks from
     * hold 4000, so the interval is 4000 ms either way.
     */
    private int PING_DELAY = 4000; // normal
    private static final int PING_DELAY_2 = 4000;
    private static final int PING_DELAY_4 = 4000;

    /**
     * Matching uses contains rather than a prefix test, so any text containing "ping" counts as a
     * heartbeat.
     */
    private static final String HEARTBEAT_PREFIX = "ping";
    private static final String HEARTBEAT_RESPONSE = "pong";
    private static final String OPEN_PREFIX = "1::";


    /**
     * Counts pings sent since the last pong; volatile so the main-looper reads see increments made
     * on the send threads.
     */
    private volatile int pingCount;

    public OkHttpSocket(OkHttpTiWiClient client, String url){
        this.client = client;
        this.url = url;
        listeners = new CopyOnWriteArrayList<>();
        pingHandler = new Handler(Looper.getMainLooper());
    }
    @Override
    public void connect(final int caller) {
        // Clearing the flag first turns automatic reconnects back on after an earlier close.
        killSocket = false;
        // Cancels a scheduled reconnect; when this call comes from that reconnect task, the work
        // below still runs because it happens on a new thread.
        if(worker != null){
            worker.shutdownNow();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stops the old ping loop so it cannot start another connect while this one is
                    // in progress; onOpen restarts it.
                    pingHandler.removeCallbacksAndMessages(null);
                    if(socket != null) {
                        if (Constants.DEBUG) {
                            Log.d(TAG, "Starting new connection.  Caller: " + caller);
                        }
                        // Close code 1000 is a normal closure; if closing fails, the error is only
                        // logged and the finally block still opens the new connection.
                        socket.close(1000,"New Connection");
                    }
                }catch(IllegalStateException | IOException e){
                    if(Constants.DEBUG){
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        Request request = new Request.Builder().url(url).build();

                        // After enqueue, OkHttp calls onOpen, onMessage, onPong, onClose or
                        // onFailure on this object from its own threads.
                        WebSocketCall call = WebSocketCall.create(client.getClient(), request);
                        call.enqueue(OkHttpSocket.this);

                    } catch (JsonSyntaxException e) {
                        if(Constants.DEBUG){
                            Log.d(TAG, "ERROR: " + e.getMessage());
                        }
                        emitMessage(new ListenerEmitter() {
                            @Override
                            public void performOn(SocketListener listener) throws IOException {
                                listener.onTiwiSocketError(e.getMessage());
                            }
                        });
                    }
                }

            }
        }).start();


    }

    @Override
    public void close() {
        if(Constants.DEBUG){
            Log.d(TAG, "Kill socket");
        }
        // Set before anything else so that an onFailure raised by the closing socket returns early
        // instead of scheduling a reconnect.
        killSocket = true;
        if(worker != null){
            worker.shutdownNow();
        }
        // Nothing is closed when no socket has opened yet; errors from an already closed socket
        // are only logged in debug builds.
        if(socket != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.close(1000, "User Closed");
                    } catch (IOException | NullPointerException | IllegalStateException e) {
                        if(Constants.DEBUG) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean addListener(SocketListener listener) {
        // contains uses equals, so registering an equal listener twice returns false and leaves
        // the list unchanged.
        if(listeners.contains(listener)){
            if(Constants.DEBUG) {
                Log.d(TAG, "Socket already contains listener for activity.");
            }
            return false;
        }
        return listeners.add(listener);
    }

    @Override
    public boolean removeListener(SocketListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void sendMessage(final String text) throws IOException {
        // Returns at once without throwing; the send runs on a new thread, and nothing is sent
        // when no socket has opened yet.
        if(socket != null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            if(socket != null) {
                                socket.sendMessage(WebSocket.PayloadType.TEXT, new Buffer().writeUtf8(text));
                            }

                        } catch (IllegalStateException e) {
                            // An IllegalStateException here means the socket is closed, so a
                            // reconnect is started unless close was called.
                            if(!killSocket){
                                if(Constants.DEBUG){
                                    Log.d(TAG, "Exception sending message: " + e.getMessage());
                                }
                                connect(1);
                            }
                        }
                    } catch (IOException | NullPointerException e) {
                        if(Constants.DEBUG){
                            if(Constants.DEBUG) {
                                Log.d(TAG, e.getMessage());
                            }
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * Interface for emitting messages to all registered listeners
     */
    private interface ListenerEmitter{
        void performOn(SocketListener listener) throws IOException;
    }

    /**
     * Emits the message to all socket listeners
     * @param workHandler the work to be performed on each listener
     */
    private void emitMessage(ListenerEmitter workHandler){
        // Iterates a snapshot so listeners can remove themselves during a callback; an IOException
        // from one listener becomes an error callback to that same listener, and the others still
        // get the event.
        SocketListener[] listenerArray = listeners.toArray(new SocketListener[0]);
        for(SocketListener listener : listenerArray){
            try{
                workHandler.performOn(listener);
            } catch (IOException e) {
                if(Constants.DEBUG) {
                    Log.d(TAG, "EMIT MESSAGE");
                }
                listener.onTiwiSocketError(e.getMessage());
            }
        }
    }

    @Override
    public void onMessage(BufferedSource source, WebSocket.PayloadType payloadType) throws IOException {
        try {
            switch (payloadType){
                case TEXT:
                     // Reads the whole frame as one string.
                     final String socketResponse = source.readUtf8();
                    if(Constants.DEBUG){
                        Log.d(TAG, "SOCKET RESPONSE: " + socketResponse);
                    }
                    // Any frame containing "ping" is answered with a "pong" text frame and goes no
                    // further.
                    if(socketResponse.contains(HEARTBEAT_PREFIX)) {
                        // need heartbeat?  respond

                        sendMessage(HEARTBEAT_RESPONSE);
                        break;
                    } else
                     if(socketResponse.contains("Unauthorized")){
                         connect(2);
                     } else
                     if(socketResponse.contains(OPEN_PREFIX)){
                         // irrelevant
                     } else {
                         // Built only to compare getValue with getLastValue; a frame whose value
                         // equals the last one is dropped, a null value always passes, and each
                         // listener later gets its own new response object.
                         TiWiSocketResponse rposeSocketResponse = new TiWiSocketResponse(socketResponse);

                         if(rposeSocketResponse.getValue() != null && rposeSocketResponse.getValue().equals(rposeSocketResponse.getLastValue())){
                             if(Constants.DEBUG){
                                 Log.d(TAG, "DUPLICATE. NOT SENDING");
                             }
                         } else {
                             emitMessage(new ListenerEmitter() {
                                 @Override
                                 public void performOn(SocketListener listener) throws IOException {
                                     listener.onTiwiSocketMessage(new TiWiSocketResponse(socketResponse));
                                 }
                             });
                         }
                     }
                    break;
                case BINARY:
                    // Binary frames are turned into lowercase hex, so bytes 0x0A 0xFF become
                    // "0aff" before parsing.
                    final String byteMessage = source.readByteString().hex();
                    if(Constants.DEBUG){
                        Log.d(TAG, "SOCKET RESPONSE: " + byteMessage);
                    }
                    emitMessage(new ListenerEmitter() {
                        @Override
                        public void performOn(SocketListener listener) throws IOException {
                            listener.onTiwiSocketMessage(new TiWiSocketResponse(byteMessage));
                        }
                    });
                    break;
                // Any other payload type reaches listeners as an error.
                default:
                    emitMessage(new ListenerEmitter() {
                        @Override
                        public void performOn(SocketListener listener) throws IOException {
                            listener.onTiwiSocketError("Unknown payload response type: " + payloadType);
                        }
                    });
            }
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            emitMessage(new ListenerEmitter() {
                @Override
                public void performOn(SocketListener listener) throws IOException {
                    listener.onTiwiSocketError("JsonSyntaxException: " + e.getMessage());
                }
            });
        }

        // Runs after the switch and after a caught JSON error, so the frame source is closed in
        // both cases.
        source.close();
    }

    @Override
    public void setPingFast(boolean flag) {
        // The new delay takes effect at the next postDelayed in pingRunnable.
        if(flag){
            PING_DELAY = PING_DELAY_2;
        } else {
            PING_DELAY = PING_DELAY_4;
        }
    }

    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Computed before ping() so the repost decision matches the branch ping takes: at 3,
            // ping reconnects and the loop is not reposted; at 2, a ping is sent (raising the
            // count to 3) and the loop is reposted.
            final boolean limitReached = pingCount > 2;
            try {
                ping();
            } finally {
                // Rescheduled in finally, so the loop survives a throwing ping. It ends when
                // removeCallbacksAndMessages clears the handler or the ping limit starts a reconnect.
                if(!limitReached) {
                    pingHandler.postDelayed(pingRunnable, PING_DELAY);
                }
            }
        }
    };

    private void ping(){
        // Three pings without a pong start a reconnect; connect clears the handler and onOpen
        // resets the count.
        if(pingCount > 2){
            if(Constants.DEBUG) {
                Log.d(TAG, "Unrequited Ping limit reached");
            }
            connect(3);
        } else {
            if(socket != null) {
                // sendPing blocks, so each ping gets its own thread; the count rises only after
                // sendPing returns, so a failed ping is not counted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            socket.sendPing(null);
                            synchronized (OkHttpSocket.this) {
                                pingCount++;
                            }
                        } catch (IOException | NullPointerException | IllegalStateException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
        }

    }

    @Override
    public boolean isSocketOpen() {
        return isOpen;
    }

    @Override
    public void onClose(int i, final String s) {
        // Stops the ping loop so no pings go to the closed socket; a reconnect is scheduled only
        // by onFailure, not here.
        pingHandler.removeCallbacksAndMessages(null);
        isOpen = false;
        emitMessage(new ListenerEmitter() {
            @Override
            public void performOn(SocketListener listener) {
                listener.onTiwiSocketClose(s);
            }
        });
    }

    @Override
    public void onFailure(IOException e) {
        if(Constants.DEBUG){
            Log.d(TAG, "ON FAILURE: " + e.getMessage());
        }
        isOpen = false;
        // After close, a failure is silent: no error callback and no reconnect.
        if(killSocket){
            return;
        }
        final IOException ex = e;
        emitMessage(new ListenerEmitter() {
            @Override
            public void performOn(SocketListener listener) throws IOException {
                listener.onTiwiSocketError(ex.getLocalizedMessage());
            }
        });

        if(Constants.DEBUG){
            Log.d(TAG, "Attempt Reconnect");
        }

        if(worker != null){
            worker.shutdownNow();
        }

        // A fresh executor each time; the previous one was shut down above, so only one reconnect
        // is ever pending.
        worker = Executors.newSingleThreadScheduledExecutor();
        Runnable reconnect = new Runnable() {
            @Override
            public void run() {
                connect(4);
            }
        };

        try{
            // The ping loop is stopped first so it cannot start its own connect(3) during the
            // seven-second wait.
            pingHandler.removeCallbacksAndMessages(null);
            worker.schedule(reconnect, RECONNECT_DELAY, TimeUnit.SECONDS);
        } catch (Exception f){
            f.printStackTrace();
        }


    }

    @Override
    public void onOpen(WebSocket webSocket, Request request, Response response) {
        // Stored first so the sendMessage and ping calls below use the new socket.
        socket = webSocket;
        try {
            // Resets the count so pings left unanswered on the previous socket do not carry over.
            pingCount = 0;
            sendMessage(HEARTBEAT_RESPONSE);
            isOpen = true;
            // The first ping runs at once on the OkHttp callback thread; later ones are posted to
            // the main looper every PING_DELAY ms.
            pingRunnable.run();
        }catch (IOException e){
            e.printStackTrace();
        }
        emitMessage(new ListenerEmitter() {
            @Override
            public void performOn(SocketListener listener) throws IOException {
                listener.onTiwiSocketOpen("Socket Opened");
            }
        });

    }

    @Override
    public void onPong(Buffer buffer) {
        // Locks the same monitor as the increment in ping, so a reset cannot interleave with an
        // increment in progress.
        synchronized (this) {
            pingCount = 0;
        }
    }
}
