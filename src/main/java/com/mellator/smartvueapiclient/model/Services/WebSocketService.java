/*
 * Holds one process-wide Socket.IO client for the preview URL, created eagerly when the class
 * loads. setupNewSocketClient builds a websocket-only client that only logs connect, error and
 * disconnect. connectWebSocket disconnects the current socket and builds a fresh one. It then
 * hooks the transport so that every engine request carries a session cookie from DataCache, and
 * finally connects. Because socket is replaced on each connect, a reference held elsewhere may
 * point to a disconnected client.
 */
package com.mellator.smartvueapiclient.model.Services;

import android.util.Log;

import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.Constants;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebSocketService {
    public Socket socket;
    private static WebSocketService ourInstance = new WebSocketService();

    public static WebSocketService getInstance() {
        return ourInstance;
    }

    private WebSocketService(){
        setupNewSocketClient();
    }

    public void setupNewSocketClient(){
        String[] transports = { "websocket" };
        IO.Options opts = new IO.Options();
        // forceNew gives each client its own Manager instead of a cached one for the same URL, so
        // the rebuilt socket starts without old listeners.
        opts.forceNew = true;
        opts.secure = true;
        opts.reconnection = true;
        // The client uses websocket only, with no polling fallback, so a blocked websocket means
        // no connection.
        opts.transports = transports;

        try {
            this.socket = IO.socket(Constants.basePreviewURL(), opts);

            this.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("Socket", "socket connected!");
                }
            }).on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("Socket", "socket error");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("Socket", "socket disconnect");
                }
            });
        } catch (URISyntaxException e) {
            // On a bad URL the exception is only printed, and socket keeps its previous value.
            e.printStackTrace();
        }
    }

    public void connectWebSocket(){
        socket.disconnect();
        setupNewSocketClient();

        // This is registered before connect() so that even the first handshake carries the cookie.
        socket.io().on(io.socket.engineio.client.Socket.EVENT_TRANSPORT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                Transport transport = (Transport)args[0];

                // Attach the session cookie to every transport request
                transport.on(io.socket.engineio.client.Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                        // The token is read at each request, so reconnects after a token change
                        // send the current value.
                        headers.put("Cookie", Arrays.asList("session=" + DataCache.getInstance().token));
                    }
                });
            }
        });

        socket.connect();
    }
}
