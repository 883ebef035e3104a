/*
 * Drives the camera-sync flow over a DeviceShell phone built on Stands, whose cloud the tests read
 * back. Before each test, a fresh Stands is started and camera_8 on gdo1 is set to state 0. The
 * phone then logs in, moves home to the camera card and opens sync; tearDown shuts Stands down, so
 * no state carries between tests. The scan helper holds the shared steps that feed in the network
 * and passphrase. Tests then check which screen is on top, the status text home shows and the
 * connectionState the cloud holds.
 */
package com.quasalor.techtronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.activities.InfoCameraSyncActivity;
import com.quasalor.techtronic.activities.settings.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.DeviceShell;
import standin.Stands;

/** Connecting the Left Door's camera module (gdo1, camera_8) to the phone's Wi-Fi, from home. */
@RunWith(RobolectricTestRunner.class)
public class CameraSyncTest {

    /**
     * Started afresh in setUp and shut down in tearDown; its cloud field is where camera
     * attributes are read back.
     */
    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        // Set before logIn, so home first loads the camera module at state 0; scan and the hub
        // test raise it to 1 later.
        phone.command("camera-state gdo1 camera_8 0");
        phone.logIn();
        // The unless form taps home_cycleForwardImage only while camera_next_image is absent, so
        // the camera card is reached whichever opener home selected first.
        phone.command("unless camera_next_image tap home_cycleForwardImage");
        // Opens CameraSyncActivity; cancelAsksFirst and infoPageLinksToSupport rely on it being on
        // top straight away.
        phone.command("tap camera_next_image");
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
    }

    /** Steps one to four: the camera module, found, reads the network and the passphrase off the screen. */
    private void scan(String passphrase) throws Exception {
        // The phone joins HomeNet before Yes, so the network row read below can show HomeNet.
        phone.command("wifi HomeNet");
        phone.command("tap Yes");
        // While the module is still at state 0, the passphrase field is not shown.
        assertFalse(phone.shown("sync_three_network_password_editText"));
        // Raising the module to state 1 lets the flow move on; the one-second wait gives the
        // screen time before the network name is read.
        phone.command("camera-state gdo1 camera_8 1");
        phone.command("wait 1");
        assertEquals("HomeNet", phone.text("wifi_row_textNetworkName"));
        // type fills the field and enter submits it; camera-scan then gets two seconds, so
        // connectionState reflects the passphrase when the caller checks it.
        phone.command("type sync_three_network_password_editText " + passphrase);
        phone.command("enter sync_three_network_password_editText");
        phone.command("camera-scan gdo1 camera_8");
        phone.command("wait 2");
    }

    @Test
    public void syncsCameraEndToEnd() throws Exception {
        // With home-wifi-123 the flow offers Done, and the cloud ends with connectionState 4 for
        // camera_8.
        scan("home-wifi-123");
        phone.command("tap Done");
        assertTrue(phone.top() instanceof GdoHomeActivity);
        assertEquals("Camera connected", phone.text("module_cameraStatus"));
        assertEquals("4", stands.cloud.attribute("gdo1", "camera_8", "connectionState"));
    }

    @Test
    public void aWrongPassphraseLeavesTheCameraOffTheRouterUntilTheScreenTimesOut() throws Exception {
        // Any other passphrase, here secret-pass, leaves connectionState at 2 while the screen
        // keeps waiting.
        scan("secret-pass");
        assertEquals("2", stands.cloud.attribute("gdo1", "camera_8", "connectionState"));
        // Runs the main looper forward 40 seconds so the screen's timeout fires; settle then lets
        // the dialog appear before its text is read.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        phone.settle();
        assertEquals("The camera could not join your router. Check the Wi-Fi password and try again.",
                phone.text("messageTextView"));
        phone.command("tap dialogButton");
        assertTrue(phone.top() instanceof GdoHomeActivity);
        assertEquals("Camera not connected", phone.text("module_cameraStatus"));
    }

    @Test
    public void aCameraAlreadyOnItsHubGoesToStepThreeOnce() throws Exception {
        // Cancels out of sync first, so the module reaches state 1 while home shows and sync
        // reopens with it already there.
        phone.command("tap titlebar_right_image");
        phone.command("tap dialogYesButton");
        phone.command("camera-state gdo1 camera_8 1");
        phone.command("wait 1");
        phone.command("wifi HomeNet");
        phone.command("tap camera_next_image");
        phone.command("tap Yes");
        phone.command("wait 1");
        assertEquals("HomeNet", phone.text("wifi_row_textNetworkName"));
        // Two back-stack entries mean step three was pushed once; a repeated push would add
        // another entry.
        assertEquals(2, ((CameraSyncActivity) phone.top()).getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void withoutWifiTheSyncCloses() throws Exception {
        // No wifi command runs in this test, so the phone has no network when the module reaches
        // state 1.
        phone.command("tap Yes");
        phone.command("camera-state gdo1 camera_8 1");
        phone.command("wait 1");
        assertEquals("No Wi-Fi network", phone.text("titleTextView"));
        phone.command("tap dialogButton");
        assertTrue(phone.top() instanceof GdoHomeActivity);
    }

    @Test
    public void cancelAsksFirst() throws Exception {
        phone.command("tap Yes");
        // The dialog's No keeps the sync screen on top, while Yes returns home with the camera
        // still not connected.
        phone.command("tap titlebar_right_image");
        phone.command("tap dialogNoButton");
        assertTrue(phone.top() instanceof CameraSyncActivity);
        phone.command("tap titlebar_right_image");
        phone.command("tap dialogYesButton");
        assertTrue(phone.top() instanceof GdoHomeActivity);
        assertEquals("Camera not connected", phone.text("module_cameraStatus"));
    }

    @Test
    public void infoPageLinksToSupport() throws Exception {
        phone.command("tap sync_infoButton");
        assertTrue(phone.top() instanceof InfoCameraSyncActivity);
        phone.command("tap sync_info_customerService");
        assertTrue(phone.top() instanceof SupportActivity);
        // back leaves SupportActivity for the info page, whose Got It returns to the sync screen.
        phone.command("back");
        phone.command("tap Got It");
        assertTrue(phone.top() instanceof CameraSyncActivity);
    }
}
