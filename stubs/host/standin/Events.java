/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

import com.google.firebase.messaging.RemoteMessage;
import com.quasalor.techtronic.util.notifications.GDOInstanceIdListenerService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        switch (verb) {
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
            default:
                return false;
        }
    }
}
