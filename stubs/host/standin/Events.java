/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.ApiResponse;
import com.mellator.smartvueapiclient.model.Services.WebSocketService;

import org.json.JSONObject;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        switch (verb) {
            case "camera-login":
                cameraLogin(phone, arg);
                return true;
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
}
