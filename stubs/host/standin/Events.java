/*
 * The device shell's commands for what the phone's system starts the app with.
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
                phone.stands.cloud.cameraScanned(a[0], a[1], network.group(1));
                return true;
            }
            case "microphone":
                microphone(phone);
                return true;
            case "camera-login":
                cameraLogin(phone, arg);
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
}
