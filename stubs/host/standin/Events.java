/*
 * The device shell's commands for what the phone's system starts the app with: its position and
 * Play services' geofence transitions (PlayServices), boot, a permission dialog, the image picker.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;

import android.Manifest;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;
import com.google.firebase.messaging.RemoteMessage;
import com.quasalor.techtronic.util.notifications.GDOInstanceIdListenerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.Geofence;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;
import android.webkit.WebView;

import com.mellator.smartvueapiclient.model.Beans.DataCache;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        String[] words = arg.split("\\s+", 2);
        switch (verb) {
            case "camera-state": { // <gdo> <module> <n>: the opener reports its camera module's connectionState
                String[] a = arg.split("\\s+");
                phone.stands.cloud.setAttribute(a[0], a[1], "connectionState", Integer.parseInt(a[2]));
                return true;
            }
            case "camera-scan": { // <gdo> <module>: the camera module reads the QR code off the screen
                String[] a = arg.split("\\s+");
                Bitmap b = ((BitmapDrawable) ((ImageView) phone.find("sync_four_qrView")).getDrawable()).getBitmap();
                int[] pixels = new int[b.getWidth() * b.getHeight()];
                b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
                String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
                System.out.println("(the camera reads " + code + ")");
                Matcher network = Pattern.compile("#W:(.*?)#K:(.*)#").matcher(code);
                if (!network.matches()) throw new IllegalStateException("not a network code: " + code);
                phone.stands.cloud.cameraScanned(a[0], a[1], network.group(1),
                        phone.stands.setup.takes(network.group(1), network.group(2)));
                return true;
            }
            case "microphone":
                microphone(phone);
                return true;
            case "camera-login":
                cameraLogin(phone, arg);
                return true;
            case "push": { // push <text>: an FCM data message to this phone's token, as FCM delivers it
                RemoteMessage message = new RemoteMessage.Builder(FcmStandIn.token())
                        .setMessageId("standin-" + System.nanoTime()).addData("data", arg).build();
                ServiceController<GDOInstanceIdListenerService> service =
                        Robolectric.buildService(GDOInstanceIdListenerService.class).create();
                service.get().onMessageReceived(message);
                service.destroy();
                return true;
            }
            case "newtoken": { // FCM renews this phone's token and tells the app's messaging service
                FcmStandIn.renew();
                ServiceController<GDOInstanceIdListenerService> service =
                        Robolectric.buildService(GDOInstanceIdListenerService.class).create();
                service.get().onNewToken(FcmStandIn.token());
                service.destroy();
                return true;
            }
            case "report": { // report <opener> <module> <attribute> <value>: the opener reports a change to the cloud
                String[] w = arg.split("\\s+");
                String v = w[3];
                Object value = v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v)
                        : v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v;
                phone.stands.cloud.setAttribute(w[0], w[1], w[2], value);
                return true;
            }
            case "location":
                // The phone's position, from its location provider: `location <lat> <lng>`.
                PlayServices.moveTo(Double.parseDouble(words[0]), Double.parseDouble(words[1]));
                return true;
            case "geofence":
                // A geofence transition from Play services: `geofence enter|exit <requestId>`.
                PlayServices.transition(words[1], words[0].equals("enter")
                        ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
                return true;
            case "boot":
                // The phone restarts: geofences are dropped and BOOT_COMPLETED is broadcast.
                PlayServices.reboot();
                phone.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return true;
            case "allow": {
                // The user allows the permissions the top screen asked for.
                Activity top = phone.top();
                ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
                return true;
            }
            case "photo": {
                // The system's picker returns a content URI of the given image file: `photo <file>`.
                Uri uri = Uri.parse("content://media/external/images/media/" + (arg.hashCode() & 0xffff));
                shadowOf(phone.context().getContentResolver()).registerInputStream(uri, new FileInputStream(arg));
                shadowOf(phone.top()).receiveResult(phone.asked, Activity.RESULT_OK, new Intent().setData(uri));
                return true;
            }
            case "qr-page": // scanned | done: the add-camera page's script, which calls the app's androidHandler bridge
                qrPage(phone, arg);
                return true;
            case "wifi":
                wifi(phone, arg);
                return true;
            case "gallery": // the clips the app saved to the phone's shared Movies folder
                for (java.io.File clip : android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES).listFiles()) {
                    System.out.println("(the gallery has " + clip.getName() + ", " + clip.length() + " bytes)");
                }
                return true;
            case "camera-abilities": // the integrating app turns on the SDK's optional camera settings
                SMVMellatorHelper.removeCameraAbility = true;
                SMVMellatorHelper.cameraOrientationAbility = true;
                SMVMellatorHelper.switchMotionAlertAbility = true;
                return true;
            case "camera-motion": { // <mac> [n]: the camera sees motion n times (default 1)
                String[] a = arg.split("\\s+");
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) phone.stands.cameras.motion(a[0], true);
                phone.stands.cameras.motion(a[0], false);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * `camera-login [email password]`: signs the camera client on as the program's own helper does
     * (configure, doFullLogin with its NVR/view/camera chain, then the preview socket), with the
     * seeded camera account unless others are given.
     */
    static void cameraLogin(DeviceShell.Phone phone, String arg) throws Exception {
        String[] words = arg.isEmpty() ? new String[]{"owner@example.test", "garage-123"} : arg.split("\\s+");
        final String[] outcome = {null};
        SMVMellatorHelper.configure("YOUR_APP_ID", "YOUR_ENVIRONMENT_ID", false, null);
        SMVMellatorHelper.doFullLogin(words[0], words[1], new ApiResponse() {
            @Override
            public void onResponse(JSONObject json) {
                WebSocketService.getInstance().connectWebSocket();
                outcome[0] = "camera client signed on";
            }

            @Override
            public void onFailure(Throwable error) {
                outcome[0] = "camera sign-on failed: " + error.getMessage();
            }
        });
        for (long until = System.currentTimeMillis() + 10000; outcome[0] == null && System.currentTimeMillis() < until; ) {
            phone.settle();
            Thread.sleep(20);
        }
        System.out.println("(" + (outcome[0] == null ? "camera sign-on timed out" : outcome[0]) + ")");
    }

    /**
     * `microphone`: the user allows the app the microphone, and the device's microphone hears a
     * steady 440 Hz tone, delivered at its real pace (8 kHz mono 16-bit reads block as the
     * hardware's do).
     */
    static void microphone(DeviceShell.Phone phone) {
        shadowOf((android.app.Application) phone.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample[0]++ / 8000.0));
                }
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        System.out.println("(the microphone is allowed and hears a tone)");
    }

    /**
     * Robolectric's WebView runs no page script, so this does what the page served by the camera
     * cloud stand-in does: on "scanned" the camera has read the page's code and the page asks the
     * cloud to pair it (with the session cookie the app gave the page), then hands its MAC to the
     * app; on "done" the user has pressed the page's Done.
     */
    static void qrPage(DeviceShell.Phone phone, String arg) throws Exception {
        Object bridge = shadowOf((WebView) phone.find("webViewQRRegistration")).getJavascriptInterface("androidHandler");
        if (arg.equals("done")) {
            call(bridge, "userDone", "{}");
            return;
        }
        call(bridge, "showLoading", "{}");
        String pair = phone.stands.cameras.webUrl().replace(CameraPaths.WEB_QR_REGISTRATION, CameraPaths.WEB_PAIR);
        Request request = new Request.Builder().url(pair).header("Cookie", "session=" + DataCache.getInstance().token)
                .post(RequestBody.create(null, new byte[0])).build();
        JSONObject answer;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            answer = new JSONObject(response.body().string());
        }
        call(bridge, "hideLoading", "{}");
        if (answer.has("mac_address")) {
            call(bridge, "getMACAddress", answer.toString());
            System.out.println("(the page shows: Added " + answer.getString("mac_address") + ")");
        } else {
            System.out.println("(the page shows: " + answer.optString("message") + ")");
        }
    }

    private static void call(Object bridge, String method, String json) throws Exception {
        try {
            bridge.getClass().getMethod(method, String.class).invoke(bridge, json);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * wifi <ssid> [scan ssid1,ssid2,...]: the network the phone joined and the ones its last scan
     * saw, as the system reports them (a set-up unit's varName stands for its access point).
     */
    private static void wifi(DeviceShell.Phone phone, String arg) {
        String[] parts = arg.split("\\s+scan\\s+", 2);
        String ssid = phone.stands.setup.accessPoint(parts[0].trim());
        WifiManager wifi = (WifiManager) phone.context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((ConnectivityManager) phone.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        phone.stands.setup.phoneJoined(ssid);
        // and the system tells the app's receivers that the connection changed
        phone.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        if (parts.length < 2) return;
        List<ScanResult> seen = new ArrayList<>();
        int level = -40;
        for (String name : parts[1].split(",")) {
            seen.add(ShadowScanResult.newInstance(phone.stands.setup.accessPoint(name.trim()),
                    "02:00:00:00:00:" + String.format("%02x", seen.size()), "[WPA2-PSK-CCMP][ESS]", level, 2437));
            level -= 10;
        }
        shadowOf(wifi).setScanResults(seen);
        phone.context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }
}
