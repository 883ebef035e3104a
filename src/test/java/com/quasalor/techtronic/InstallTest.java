/*
 * Walks the opener-install wizard and the hub, sensor and firmware flows after it. Runs over a
 * DeviceShell phone whose Wi-Fi and scan list the tests set, and Stands, which holds both the
 * cloud and the setup units. setUp logs in on HomeNet, opens the wizard through addGDO on home and
 * accepts the location disclosure, so every test starts at install step one. commission runs steps
 * one to four for a given unit, joining its access point midway. later advances the main looper's
 * clock for the wizard's timed delays, while waitFor polls until a view appears.
 */
package com.quasalor.techtronic;


import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.activities.InfoInstallingActivity;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.activities.settings.SupportActivity;
import com.quasalor.techtronic.activities.settings.TroubleshootingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import standin.DeviceShell;
import standin.Stands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        // The scan list is what the phone reports nearby, here HomeNet and Neighbor.
        phone.command("wifi HomeNet scan HomeNet,Neighbor");
        phone.logIn();
        ((GdoHomeActivity) phone.top()).addGDO(null); // home's add overlay
        // settle lets the wizard start before the disclosure's OK is tapped.
        phone.settle();
        phone.command("tap OK"); // the location disclosure
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
    }

    /** Time passes on the phone's clock, for the wizard's own delays. */
    private void later(int seconds) throws Exception {
        // Runs the main-thread work due within the given seconds, so the wizard's timers fire;
        // settle then processes what they started.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        phone.settle();
    }

    /** Install steps one to four with the opener that has the given varName. */
    private void commission(String varName, String password) throws Exception {
        phone.command("tap install_step_one_nextButton");
        phone.command("tap install_step_two_nextButton");
        phone.command("tap install_step_three_nextButton");
        // Step three refuses first because the phone is still on HomeNet; after OK the phone joins
        // the unit's access point, named by varName, and the network name shown must match the
        // unit's accessPoint.
        assertEquals("Not connected to the opener", phone.text("titleTextView"));
        phone.command("tap OK");
        phone.command("wifi " + varName + " scan " + varName + ",HomeNet,Neighbor");
        assertEquals(stands.setup.unit(varName).accessPoint, phone.text("install_step_three_networkName"));
        phone.command("tap install_step_three_nextButton");
        // After one second step four lists networks; HomeNet is picked and the password is
        // submitted with done, and three seconds give the unit time to join.
        phone.command("wait 1");
        phone.command("tap HomeNet");
        phone.command("type install_step_four_network_password_editText " + password);
        phone.command("done install_step_four_network_password_editText");
        phone.command("wait 3");
    }

    /** Waits (up to ten seconds) until the screen shows the view. */
    private void waitFor(String id) throws Exception {
        // Ten tries one second apart; if the view never appears it returns quietly and the
        // caller's next command on that view fails.
        for (int i = 0; i < 10; i++) {
            try {
                phone.find(id);
                return;
            } catch (IllegalArgumentException notYet) {
                phone.command("wait 1");
            }
        }
    }

    @Test
    public void addsALegacyOpenerThatThenShowsOnHome() throws Exception {
        commission("gd125", "home-wifi-123");
        // With the right password gd125 ends up on HomeNet, and step five asks for a name.
        assertTrue(stands.setup.unit("gd125").onHomeNetwork());
        waitFor("install_step_five_nameEditText");
        // ab is rejected with Name too short, and after OK Barn is accepted.
        phone.command("type install_step_five_nameEditText ab");
        phone.command("tap install_step_five_doneButton");
        assertEquals("Name too short", phone.text("titleTextView"));
        phone.command("tap OK");
        phone.command("type install_step_five_nameEditText Barn");
        phone.command("tap install_step_five_doneButton");
        phone.command("wait 2");
        assertTrue(phone.top() instanceof GdoHomeActivity);
        boolean shown = false;
        // Cycles home at most three times, stopping once the status starts with Barn.
        for (int i = 0; i < 3 && !shown; i++) {
            phone.command("tap home_cycleForwardImage");
            shown = phone.text("home_garageDoorStatus").startsWith("Barn");
        }
        assertTrue(shown);
    }

    @Test
    public void aWrongWifiPasswordLeavesTheOpenerOfflineUntilTheTimeoutLeadsToTroubleshooting() throws Exception {
        commission("gd125", "not-the-password");
        // With the wrong password gd125 stays off HomeNet and step four's list stays up, so step
        // five never appears.
        assertFalse(stands.setup.unit("gd125").onHomeNetwork());
        assertTrue(phone.find("install_step_four_listView").isShown()); // no step five
        // 40 seconds on the looper clock reach the wizard's timeout and its not-online dialog;
        // Exit then offers the troubleshooting guide.
        later(40);
        assertEquals("The opener is not online", phone.text("titleTextView"));
        phone.command("tap Exit");
        assertEquals("Open the troubleshooting guide?", phone.text("messageTextView"));
        phone.command("tap dialogYesButton");
        assertTrue(phone.top() instanceof TroubleshootingActivity);
        phone.command("back");
        phone.command("wait 1");
        // Cycles at most three times to the opener whose status starts with Garage Door.
        for (int i = 0; i < 3 && !phone.text("home_garageDoorStatus").startsWith("Garage Door"); i++)
            phone.command("tap home_cycleForwardImage");
        assertEquals("Garage Door Not connected", phone.text("home_garageDoorStatus")); // attached, never online
        assertEquals("Not connected", phone.text("home_garageDoorStatusDetails"));
    }

    @Test
    public void addsAnOpenerThenItsHubAndLinksAndCalibratesTheHubsSensor() throws Exception {
        // gdo3 continues into the hub wizard after naming; the phone joins hub1's access point
        // before hub step four, and two seconds later hub1 is on HomeNet.
        commission("gdo3", "home-wifi-123");
        waitFor("install_step_five_nameEditText");
        phone.command("type install_step_five_nameEditText Shop");
        phone.command("tap install_step_five_doneButton");
        phone.command("wait 1");
        phone.command("tap hub_step_one_nextButton");
        phone.command("tap hub_two_nextButton");
        phone.command("tap hub_three_nextButton");
        phone.command("wifi hub1 scan hub1,HomeNet");
        phone.command("tap hub_step_four_nextButton");
        phone.command("wait 2");
        assertTrue(stands.setup.unit("hub1").onHomeNetwork());
        waitFor("sensor_step_one_nextButton");
        phone.command("tap OK"); // the hub notice
        phone.command("tap sensor_step_one_nextButton");
        phone.command("tap sensor_step_three_nextButton");
        phone.command("tap sensor_step_two_nextButton");
        phone.command("start com.quasalor.techtronic.activities.settings.SupportActivity"); // away while it loads
        later(15);
        phone.command("back"); // back on step three, which waits its 15 s again
        later(15);
        phone.command("wait 1");
        // After both waits, step four's spinner holds Sensor - Unassigned, and next links the
        // sensor, writing gdo3 into the hub's gdoMac.
        assertEquals("Sensor - Unassigned", ((android.widget.Spinner) phone.find("sensor_four_spinner")).getSelectedItem());
        phone.command("tap sensor_step_four_nextButton");
        phone.command("wait 1");
        assertEquals("gdo3", stands.cloud.attribute("hub1", "garageDoorSensor_1", "gdoMac"));
        // The same leave-and-return as step three, here with ten seconds on each side, before
        // calibration starts.
        phone.command("start com.quasalor.techtronic.activities.settings.SupportActivity");
        later(10);
        phone.command("back");
        later(10);
        phone.command("wait 1");
        // Open and close each get their own delay on the looper clock, 12 and 16 seconds, before
        // next; after closing, the cloud holds calibratedClosed true and gdo3 at doorPosition 0.
        phone.command("tap sensor_step_five_openButton");
        phone.command("wait 1");
        later(12);
        phone.command("wait 1");
        phone.command("tap sensor_step_five_nextButton");
        phone.command("wait 1");
        phone.command("tap sensor_step_five_closeButton");
        phone.command("wait 1");
        later(16);
        phone.command("tap sensor_step_five_nextButton");
        phone.command("wait 1");
        assertTrue(phone.find("sensor_success_doneButton").isShown());
        assertEquals("true", stands.cloud.attribute("hub1", "garageDoorSensor_1", "calibratedClosed"));
        assertEquals("0", stands.cloud.attribute("gdo3", "garageDoor_1", "doorPosition"));
    }

    @Test
    public void aLegacyListThatCannotBeFetchedClosesTheWizard() throws Exception {
        // Cancels the wizard setUp opened, so addGDO below starts it afresh with the cloud down.
        phone.command("tap titlebar_right_image");
        phone.command("tap dialogYesButton");
        stands.cloud.shutdown(); // the cloud can't be reached
        ((GdoHomeActivity) phone.top()).addGDO(null);
        phone.settle();
        phone.command("tap OK"); // the location disclosure
        phone.command("wait 1");
        phone.command("tap dialogButton"); // the legacy list's error
        assertTrue(phone.top() instanceof GdoHomeActivity);
    }

    @Test
    public void theInfoPagesOpenFromTheStepsAndCancelAsksFirst() throws Exception {
        phone.command("tap install_step_one_infoButton");
        assertTrue(phone.top() instanceof InfoInstallingActivity);
        phone.command("tap install_info_customerService");
        assertTrue(phone.top() instanceof SupportActivity);
        phone.command("back");
        phone.command("tap Got It");
        assertTrue(phone.top() instanceof InstallActivity);
        phone.command("tap titlebar_right_image");
        assertEquals("Cancel set-up?", phone.text("titleTextView"));
        phone.command("tap dialogYesButton");
        assertTrue(phone.top() instanceof GdoHomeActivity);
    }

    /** Starts FirmwareUpdateActivity, gives it five seconds and leaves it: the status it showed. */
    private String updateFirmware() throws Exception {
        phone.command("start com.quasalor.techtronic.activities.FirmwareUpdateActivity");
        // Three seconds on the looper plus two of wait make the five seconds the description
        // names.
        later(3);
        phone.command("wait 2");
        String status = phone.text("firmware_update_status");
        phone.command("back");
        return status;
    }

    @Test
    public void updatesTheOpenersFirmwareFromTheAssetsOnceItsAccessPointIsJoinedAndAgain() throws Exception {
        assertEquals("Connecting to the opener", updateFirmware()); // on HomeNet no opener answers
        // Joining gd125's access point is what lets an opener answer the update.
        phone.command("wifi gd125");
        phone.command("start com.quasalor.techtronic.activities.FirmwareUpdateActivity");
        phone.command("back"); // left before its socket opens: nothing reaches the opener
        phone.command("wait 6");
        // A null firmware shows the abandoned first start wrote nothing to the unit.
        assertNull(stands.setup.unit("gd125").firmware());
        assertEquals("Update Complete", updateFirmware());
        assertEquals("Update Complete", updateFirmware()); // a second update in the same run
        byte[] expected;
        // The expected image is the asset read whole; the count check fails the test if fewer
        // bytes come back than available() reported.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("fw/f80_sys_mcuimg_104a.bin")) {
            expected = new byte[in.available()];
            assertEquals(expected.length, in.read(expected));
        }
        // After two updates the unit holds exactly the asset's bytes.
        assertArrayEquals(expected, stands.setup.unit("gd125").firmware());
    }
}
