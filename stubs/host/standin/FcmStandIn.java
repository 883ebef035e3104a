/*
 * Stand-in for Firebase Cloud Messaging's token, a host service: on a phone Google Play services
 * hands Firebase Messaging its registration token, and here there are no Play services. This plain
 * stand-in gives Firebase Messaging one plain token through FirebaseInstanceIdInternal, the
 * package's interface for a token source, registered as a Firebase component as a library's
 * manifest would (install, before Firebase starts). The shell's `push` command then delivers
 * messages as FCM would (Events).
 */
package standin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class FcmStandIn implements ComponentRegistrar, FirebaseInstanceIdInternal {

    private static String token;

    /** Adds this registrar to the app's Firebase component discovery. */
    static void install(Context context) {
        token = null;
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        for (ServiceInfo service : info.services) {
            if (service.name.equals("com.google.firebase.components.ComponentDiscoveryService")) {
                service.metaData.putString("com.google.firebase.components:" + FcmStandIn.class.getName(),
                        "com.google.firebase.components.ComponentRegistrar");
            }
        }
    }

    /** The token handed to the app, made on first request. */
    public static synchronized String token() {
        if (token == null) token = "standin-" + UUID.randomUUID();
        return token;
    }

    /** A new token from now on, as FCM hands out when it renews one. */
    static synchronized void renew() {
        token = null;
    }

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.of(this, FirebaseInstanceIdInternal.class));
    }

    @Override
    public String getId() {
        return "standin-installation";
    }

    @Override
    public String getToken() {
        return token();
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(token());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        token = null;
    }

    @Override
    public void addNewTokenListener(NewTokenListener listener) {
    }
}
