/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

import android.content.Context;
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
        switch (verb) {
            case "wifi":
                wifi(phone, arg);
                return true;
            default:
                return false;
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
        phone.stands.setup.phoneJoined(ssid);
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
