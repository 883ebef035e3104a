/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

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
            case "microphone":
                microphone(phone);
                return true;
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
