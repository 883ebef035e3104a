/*
 * The device shell's commands for what the phone's system starts the app with: its position and
 * Play services' geofence transitions (PlayServices), boot, a permission dialog, the image picker.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.Geofence;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileInputStream;

import static org.robolectric.Shadows.shadowOf;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        String[] words = arg.split("\\s+", 2);
        switch (verb) {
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
            case "pick": {
                // The system's picker returns a content URI of the given image file: `pick <file>`.
                Uri uri = Uri.parse("content://media/external/images/media/" + (arg.hashCode() & 0xffff));
                shadowOf(phone.context().getContentResolver()).registerInputStream(uri, new FileInputStream(arg));
                shadowOf(phone.top()).receiveResult(phone.asked, Activity.RESULT_OK, new Intent().setData(uri));
                return true;
            }
            default:
                return false;
        }
    }
}
