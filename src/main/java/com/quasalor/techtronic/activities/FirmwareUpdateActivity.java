/*
 * Runs a firmware update of the opener from a binary bundled in the app's assets. About three
 * seconds after the screen is created, it opens a GDOSocket with this activity as its listener.
 * When the socket opens, it sends a JSON-RPC `gdoOtaStart` request. It then answers the opener's
 * HTTP-style requests: a `PUT` gets a JSON reply with the file's URL and size, and a `GET` gets
 * the file bytes. The socket and the status text view are shared by all callbacks, and `onDestroy`
 * cancels the pending start and closes the socket.
 */
package com.quasalor.techtronic.activities;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.quasalor.techtronic.R;
import com.quasalor.techtronic.commission.GDOCommissionData;
import com.quasalor.techtronic.commission.GDOSocket;
import com.quasalor.techtronic.commission.GDOSocketListener;
import com.quasalor.techtronic.commission.GDOSocketResponse;
import com.quasalor.techtronic.util.GDOActivity;
import com.talmedor.Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the socket's listener, so the socket's open, message, close and error events
 * arrive in the methods below.
 */
public class FirmwareUpdateActivity extends GDOActivity implements GDOSocketListener {

    private final String TAG = "FirmwareUpdate";
    public static final String GDO_DATA = "gdo_data";
    final String METHOD_CHECK_UPDATES = "srvCheckForUpdates";

    TextView updateStatusTextView;
    GDOCommissionData gdoCommissionData;
    GDOSocket gdoSocket;
    /**
     * Holds the delayed socket start, so onDestroy can remove it.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.activity_firmware_update;
        super.onCreate(savedInstanceState);

        updateStatusTextView = findViewById(R.id.firmware_update_status);

        Intent i = getIntent();
        // Stays null when the intent carries no extra under GDO_DATA.
        gdoCommissionData = (GDOCommissionData) i.getSerializableExtra(FirmwareUpdateActivity.GDO_DATA);

        setImageHeaderVisible(false);
        disableNavigationDrawer();

        // Open the socket to the opener after a short delay.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The handler is created inside the UI-thread runnable, so the delayed socket
                // setup also runs on the main thread.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setupGDOSocket();
                    }
                }, 3000);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving the screen cancels a socket start still pending and closes an open socket.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (gdoSocket != null) {
            gdoSocket.cancel(true);
            gdoSocket.closeSocket();
        }
    }

    @Override
    public void onBackPressed() {
        int count = getFragmentManager().getBackStackEntryCount();
        // Back is ignored once the framework fragment back stack holds three or more entries, so
        // the user can't leave mid-update from deep in the flow.
        if (count >= 3) {
            if (Constants.DEBUG)
                Log.d(TAG, "BackPressed disabled: " + count);
        } else {
            super.onBackPressed();
        }
    }

    private void setupGDOSocket() {
        Log.i(TAG, "setupSocket");
        // Assigning the field here is what lets the later callbacks and onDestroy reach the
        // socket; before the 3000 ms delay it is still null.
        gdoSocket = new GDOSocket(this);
        gdoSocket.setResponseType(GDOSocket.ResponseType.HTTP);
        gdoSocket.execute();
    }

    @Override
    public void onGDOSocketOpen(String data) {
        Log.d(TAG, "onOpen: " + data);

        int msgId = 1401;

        // Opening the socket triggers the update: the opener is asked to start, and it replies
        // with the PUT and GET requests handled in onGDOSocketMessage.
        gdoSocket.send("{\"jsonrpc\":\"2.0\",\"method\":\"gdoOtaStart\",\"params\":{},\"id\":1}", msgId);
    }

    @Override
    public void onGDOSocketClose(String data) {
        Log.d(TAG, "onGDOSocketClose(): " + data);
    }

    @Override
    public void onGDOSocketMessage(GDOSocketResponse gdoSocketResponse) {
        // The cast assumes the HTTP response type set in setupGDOSocket makes every value a
        // String; a response that matches neither prefix is only logged.
        String response = (String) gdoSocketResponse.getValue();
        Log.d(TAG, "onMessage: " + response);

        if (response.startsWith("PUT"))
        {
            // Text changes are posted to the UI thread, so they work whichever thread delivers the
            // socket callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextView.setText("Retrieving file...");
                }
            });

            // The 2 becomes the JSON-RPC id of the reply that performUpdate sends.
            performUpdate(2);
        }
        else if (response.startsWith("GET"))
        {
            processGetFile();
        }
    }

    @Override
    public void onGDOSocketError(int error) {
        Log.d(TAG, "onGDOSocketError: " + error);
    }

    /**
     * Only the file size is read here, and the stream is closed at once; the bytes themselves are
     * sent later by processGetFile.
     */
    private void performUpdate(int id)
    {
        AssetManager assetManager = getAssets();
        String path = "fw/f80_sys_mcuimg_104a.bin";
        InputStream fileInputStream = null;

        int availableBytes = 0;

        try {
            fileInputStream = assetManager.open(path);
            // If opening the asset fails, availableBytes stays 0, and the reply still goes out
            // announcing size 0.
            availableBytes = fileInputStream.available();
        }
        catch (Exception e) {
            Log.d(TAG, "Error retrieving file.");
            e.printStackTrace();
        }
        finally {
            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (Exception ignored) { }
            }
        }

        // Assemble the JSON response announcing the firmware file

        JSONObject rpcObject = new JSONObject();

        try {
            rpcObject.put("jsonrpc", "2.0");
            rpcObject.put("id", id);

            JSONObject appUpdateParent = new JSONObject();
            JSONArray appUpdateArray = new JSONArray();
            JSONObject appUpdateData = new JSONObject();
            // The URL is a fixed string naming the same asset path. The opener's follow-up GET is
            // answered from the asset, whatever path it asks for.
            appUpdateData.put("url", "https://localhost/fw/f80_sys_mcuimg_104a.bin");
            appUpdateData.put("size", availableBytes);
            appUpdateArray.put(appUpdateData);
            appUpdateParent.put("AppUpdate", appUpdateArray);

            // The result is
            // `{"jsonrpc":"2.0","id":2,"result":{"AppUpdate":[{"url":...,"size":N}]}}`, with N the
            // asset's byte count.
            rpcObject.put("result", appUpdateParent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String json = rpcObject.toString();
        // org.json escapes each `/` as `\/`, and removing the backslashes turns the URL back into
        // plain slashes.
        String escapedJson = json.replace("\\", "");
        Log.d(TAG, "Sending JSON String: " + escapedJson);

        int msgId = 1402;
        String msg = "HTTP/1.1 200 OK\r\n";
        // The length is counted in chars, which equals the byte count while the JSON stays ASCII.
        msg += "Content-Length: " + escapedJson.length() + "\r\n";
        msg += "Content-Type: application/" + "json" + "\r\n\r\n";
        msg += escapedJson;

        gdoSocket.send(msg, msgId);
    }

    private void processGetFile()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStatusTextView.setText("Preparing file transfer...");
            }
        });

        AssetManager assetManager = getAssets();
        String path = "fw/f80_sys_mcuimg_104a.bin";
        InputStream fileInputStream = null;

        try {
            fileInputStream = assetManager.open(path);

            // This value is used both for Content-Length and in the log.
            int availableBytes = fileInputStream.available();
            Log.d(TAG, "Sending file: '" + path + "' (" + availableBytes + " bytes)");

            String msg = "HTTP/1.1 200 OK\r\n";
            msg += "Content-Length: " + availableBytes + "\r\n";
            msg += "Content-Type: " + "application/octet-stream" + "\r\n\r\n";
            int msgId = 1403;
            // The headers go out as one send and the body as a second send, both tagged with the
            // same message id.
            gdoSocket.send(msg, msgId);

            // Pauses 200 ms between the header send and the body send.
            Thread.sleep(200);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[1024];

            // Copies the whole asset into memory in 1024-byte reads until read returns -1. A
            // 5000-byte file takes five reads, the last one of 904 bytes.
            while ((nRead = fileInputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            byte[] b = buffer.toByteArray();
            // If anything above throws, control jumps to the catch and "Update Complete" is never
            // shown.
            gdoSocket.send(b, msgId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextView.setText("Update Complete");
                }
            });
        }
        catch (Exception e) {
            Log.d(TAG, "Error retrieving file.");
            e.printStackTrace();
        }
        finally {
            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (Exception ignored) { }
            }
        }
    }
}
