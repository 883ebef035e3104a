/*
 * Stand-in (test host) for the signal levels of the phone's Wi-Fi service. Robolectric's
 * WifiManager has no service behind its instance calls, so calculateSignalLevel(rssi) and
 * getMaxSignalLevel() both answer 0 there. A phone reports five levels, 0 to 4, spread evenly
 * from -100 dBm (level 0) to -55 dBm and above (level 4); registered in robolectric.properties,
 * this answers so from the connection's RSSI.
 */
package standin;

import android.net.wifi.WifiManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {

    private static final int MAX_LEVEL = 4;
    private static final int MIN_RSSI = -100;
    private static final int MAX_RSSI = -55;

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected int calculateSignalLevel(int rssi) {
        if (rssi <= MIN_RSSI) return 0;
        if (rssi >= MAX_RSSI) return MAX_LEVEL;
        return (rssi - MIN_RSSI) * MAX_LEVEL / (MAX_RSSI - MIN_RSSI);
    }

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected int getMaxSignalLevel() {
        return MAX_LEVEL;
    }
}
