/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import com.mellator.smartvueapiclient.model.Beans.DataCache;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.robolectric.Shadows.shadowOf;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        switch (verb) {
            case "wifi": { // the phone has joined the Wi-Fi network <ssid>
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(arg);
                Context context = phone.context();
                shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                return true;
            }
            case "camera-state": { // <gdo> <module> <n>: the opener reports its camera module's connectionState
                String[] a = arg.split("\\s+");
                phone.stands.cloud.setAttribute(a[0], a[1], "connectionState", Integer.parseInt(a[2]));
                return true;
            }
            case "qr-page": // scanned | done: the add-camera page's script, which calls the app's androidHandler bridge
                qrPage(phone, arg);
                return true;
            default:
                return false;
        }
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
}
