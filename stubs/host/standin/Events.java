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
            default:
                return false;
        }
    }
}
