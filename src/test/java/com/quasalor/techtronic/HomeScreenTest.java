/*
 * Exercises the home screen over a DeviceShell phone and the cloud held by Stands. Each test logs
 * in, makes sure gdo1 is the selected opener, acts through phone command strings or the cloud's
 * setAttribute, then asserts on visible views and on attributes read back from the cloud. The
 * image helper turns an image view's drawable into its resource entry name, and door reads one
 * garageDoor_1 attribute of an opener. Waits after each action give home time to send commands and
 * take pushed changes before assertions run.
 */
package com.quasalor.techtronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quasalor.techtronic.activities.CameraSyncActivity;
import com.quasalor.techtronic.activities.EntranceActivity;
import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.activities.InstallActivity;
import com.quasalor.techtronic.activities.LaunchActivity;
import com.quasalor.techtronic.activities.settings.AboutActivity;
import com.quasalor.techtronic.activities.settings.AccountSettings;
import com.quasalor.techtronic.activities.settings.ActivityLogActivity;
import com.quasalor.techtronic.activities.settings.FaqActivity;
import com.quasalor.techtronic.activities.settings.InstallationGuideActivity;
import com.quasalor.techtronic.activities.settings.ModuleMapActivity;
import com.quasalor.techtronic.activities.settings.SupportActivity;
import com.quasalor.techtronic.activities.settings.TroubleshootingActivity;
import com.talmedor.TiwiLogger;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceShell;
import standin.FcmStandIn;
import standin.Stands;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp") // as the device shell's phone: the drawer shows all its entries
public class HomeScreenTest {

    /**
     * The account logIn is expected to sign in; sessionCount and deliveries are looked up by it.
     */
    private static final String OWNER = "owner@example.test";

    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void logIn() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        phone.logIn();
        // The first opener whose details arrive is selected; the tests start from gdo1.
        if (!phone.text("home_garageDoorStatus").startsWith("Left Door")) phone.command("tap home_cycleForwardImage");
    }

    @After
    public void shutdown() throws Exception {
        stands.shutdown();
    }

    /**
     * Reads the private mResource field the view keeps for its image and maps it to its entry
     * name, so tests compare names such as door_01 rather than generated ids.
     */
    private String image(String id) {
        int resource = ReflectionHelpers.getField(phone.find(id), "mResource");
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resource);
    }

    /**
     * Returns the cloud's value as a string, e.g. "54" for doorPosition after the open test.
     */
    private String door(String varName, String attribute) {
        return stands.cloud.attribute(varName, "garageDoor_1", attribute);
    }

    @Test
    public void seededOpenerShowsClosedWithNoDialog() {
        assertTrue(phone.top() instanceof GdoHomeActivity);
        assertEquals("Left Door is closed", phone.text("home_garageDoorStatus"));
        assertTrue(phone.text("home_garageDoorStatusDetails").startsWith("Since ")); // when the seed's door last moved
        assertEquals("door_01", image("home_garageDoorImage"));
        assertFalse(phone.find("home_closeGDOButton").isEnabled());
        // Play services are missing here: GooglePlayChecker stops nothing.
        assertNull(ReflectionHelpers.callInstanceMethod(phone, "shownDialog"));
    }

    @Test
    public void openShowsTheDoorOpen() throws Exception {
        phone.command("tap home_openGDOButton");
        // 1.5 seconds covers the door's travel; afterwards the cloud holds doorPosition 54 and
        // home shows door_05.
        phone.command("wait 1.5");
        assertEquals("54", door("gdo1", "doorPosition"));
        assertEquals("Left Door is open", phone.text("home_garageDoorStatus"));
        assertTrue(phone.text("home_garageDoorStatusDetails").startsWith("Since "));
        assertEquals("door_05", image("home_garageDoorImage"));
    }

    @Test
    public void closeShowsTheDoorClosing() throws Exception {
        // Setting doorPosition 54 and doorState 1 in the cloud opens the door without the open
        // button; the half-second wait lets home take the change before close is tapped.
        stands.cloud.setAttribute("gdo1", "garageDoor_1", "doorPosition", 54);
        stands.cloud.setAttribute("gdo1", "garageDoor_1", "doorState", 1);
        phone.command("wait 0.5");
        phone.command("tap home_closeGDOButton");
        // Read after 0.2 seconds, the status is mid-travel; one more second and doorPosition is 0.
        phone.command("wait 0.2");
        assertEquals("Left Door is closing", phone.text("home_garageDoorStatus"));
        phone.command("wait 1");
        assertEquals("0", door("gdo1", "doorPosition"));
        assertEquals("Left Door is closed", phone.text("home_garageDoorStatus"));
    }

    @Test
    public void presetMovesTheDoorToItsPresetHeight() throws Exception {
        // Preset drives the door to doorPosition 24, which home reports as partially open.
        phone.command("tap home_presetGDOButton");
        phone.command("wait 1.5");
        assertEquals("24", door("gdo1", "doorPosition"));
        assertEquals("Left Door is partially open", phone.text("home_garageDoorStatus"));
    }

    @Test
    public void lightGoesOnAndOff() throws Exception {
        // Each tap flips the cloud's lightState, and the button image follows: true with
        // gdo_buttons_light_on, false with gdo_buttons_light_off.
        phone.command("tap home_lightCommandButton");
        phone.command("wait 0.5");
        assertEquals("true", stands.cloud.attribute("gdo1", "garageLight_1", "lightState"));
        assertEquals("gdo_buttons_light_on", image("home_lightCommandButton"));
        phone.command("tap home_lightCommandButton");
        phone.command("wait 0.5");
        assertEquals("false", stands.cloud.attribute("gdo1", "garageLight_1", "lightState"));
        assertEquals("gdo_buttons_light_off", image("home_lightCommandButton"));
    }

    @Test
    public void cyclingShowsTheSecondOpener() throws Exception {
        // Right Door's light image shows on straight away, unlike gdo1's at the start; cycling
        // back returns to Left Door.
        phone.command("tap home_cycleForwardImage");
        assertEquals("Right Door is closed", phone.text("home_garageDoorStatus"));
        assertEquals("gdo_buttons_light_on", image("home_lightCommandButton"));
        phone.command("tap home_cycleBackImage");
        assertEquals("Left Door is closed", phone.text("home_garageDoorStatus"));
    }

    @Test
    public void pushedAttributesShowErrorAndLockout() throws Exception {
        // report pushes an attribute value; opMode 2 here gives Lockout mode, a disabled open
        // button and a dialog.
        phone.command("report gdo1 garageDoor_1 opMode 2");
        phone.command("wait 0.5");
        assertEquals("Lockout mode", phone.text("home_garageDoorStatus"));
        assertFalse(phone.find("home_openGDOButton").isEnabled());
        // shownDialog is called by reflection on the phone; a non-null result means a dialog is
        // up.
        assertTrue(ReflectionHelpers.callInstanceMethod(phone, "shownDialog") != null);
    }

    @Test
    public void moduleCardsCommandTheirModules() throws Exception {
        // Reported before any switch is touched, with half a second for home to take it.
        phone.command("report gdo1 parkAssistLaser_3 autoOn false");
        phone.command("wait 0.5");
        phone.command("check module_parking_switch");
        phone.command("check module_speaker_switch");
        // The seek bar is typed 7 and the cloud receives speed 70, so the fan card scales the
        // bar's value by ten.
        phone.command("type module_fanSeekBar 7");
        phone.command("check module_inflator_switch");
        phone.command("wait 0.5");
        assertEquals("true", stands.cloud.attribute("gdo1", "parkAssistLaser_3", "moduleState"));
        assertEquals("true", stands.cloud.attribute("gdo1", "btSpeaker_4", "moduleState"));
        assertEquals("70", stands.cloud.attribute("gdo1", "fan_5", "speed"));
        assertEquals("true", stands.cloud.attribute("gdo1", "inflator_6", "moduleState"));
        // Nothing in this test sets these two views; their values come from the seeded module
        // attributes.
        assertEquals("72 ℉", phone.text("module_temperature_value"));
        assertEquals("battery_4", image("module_batteryImage"));
    }

    /** Taps a view that starts another screen; a screen that can't be found to tap is printed. */
    private void tapToOpen(String view) throws Exception {
        // An IllegalArgumentException from tap means the view was not found; it is printed and the
        // test goes on, so the assertion on the top screen reports what was not reached.
        try {
            phone.command("tap " + view);
        } catch (IllegalArgumentException notShown) {
            System.out.println(view + ": " + notShown);
        }
    }

    @Test
    public void cameraCardFollowsConnectionState() throws Exception {
        tapToOpen("camera_next_image");
        assertTrue(phone.top() instanceof CameraSyncActivity);
        // The extra is read with a default of 0, so a sync screen started without connection_state
        // fails here.
        assertEquals(1, phone.top().getIntent().getIntExtra("connection_state", 0));
        phone.command("back");
        phone.command("wait 1.5"); // home reloads its openers and subscribes again as it comes back
        phone.command("report gdo1 camera_8 connectionState 4");
        phone.command("wait 0.5");
        phone.command("tap camera_next_image");
        // connectionState 4 signs on instead, and the camera screens open.
        for (int i = 0; i < 20 && !(phone.top() instanceof com.mellator.smartvueapiclient.controller.HomeActivity); i++) {
            phone.command("wait 0.5");
        }
        assertTrue(phone.top() instanceof com.mellator.smartvueapiclient.controller.HomeActivity);
    }

    @Test
    public void drawerEntriesStartTheirScreens() throws Exception {
        // entries and screens are parallel arrays: the drawer label at index i must start the
        // class at the same index.
        String[] entries = {"Account settings", "Add an opener", "Activity log", "Module map", "Installation guide",
                "Troubleshooting", "FAQ", "Support", "About"};
        Class<?>[] screens = {AccountSettings.class, InstallActivity.class, ActivityLogActivity.class, ModuleMapActivity.class,
                InstallationGuideActivity.class, TroubleshootingActivity.class, FaqActivity.class, SupportActivity.class,
                AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // The drawer is opened again each round, since the previous round returned to home
            // with it closed.
            phone.command("tap titlebar_navigation_drawer_image");
            phone.command("wait 0.3");
            tapToOpen(entries[i]);
            // The entry's label is the failure message, so a mismatch names which drawer entry
            // went wrong.
            assertEquals(entries[i], screens[i], phone.top().getClass());
            phone.top().finish(); // some screens ask first on back
            phone.command("wait 0.7"); // the drawer closes as the home screen shows again
            assertTrue(entries[i], phone.top() instanceof GdoHomeActivity);
        }
    }

    @Test
    public void signOutEndsTheSession() throws Exception {
        // The login made exactly one session for the account; Sign out must take it to zero as it
        // returns to EntranceActivity.
        assertEquals(1, stands.cloud.sessionCount(OWNER));
        phone.command("tap titlebar_navigation_drawer_image");
        phone.command("wait 0.5");
        phone.command("tap Sign out");
        phone.command("wait 0.5");
        assertTrue(phone.top() instanceof EntranceActivity);
        assertEquals(0, stands.cloud.sessionCount(OWNER));
    }

    @Test
    public void tokenIsRegisteredWithTheCloud() throws Exception {
        List<String> deliveries = stands.cloud.deliveries(OWNER);
        // Login registers two deliveries for the account: one carrying the current push token and
        // one keyed by the account itself.
        assertTrue(deliveries.toString(), deliveries.contains("fcm " + FcmStandIn.token()));
        assertTrue(deliveries.toString(), deliveries.contains("talmedor-notif " + OWNER));
        // A renewed token reaches GDOInstanceIdListenerService.onNewToken, which registers it too.
        String first = FcmStandIn.token();
        // newtoken replaces the token; first keeps the old value to prove the change, and the new
        // one must be registered too.
        phone.command("newtoken");
        phone.command("wait 0.5");
        assertNotEquals(first, FcmStandIn.token());
        assertTrue(stands.cloud.deliveries(OWNER).contains("fcm " + FcmStandIn.token()));
    }

    @Test
    public void pushMessageShowsANotification() throws Exception {
        // The pushed text becomes the notification text; the shadow NotificationManager lists what
        // was posted.
        phone.command("push Left Door opened");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Left Door opened", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent, and its saved intent shows that tapping the
        // notification opens LaunchActivity.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void savedDiagnosticIsSentToTheCloud() throws Exception {
        TiwiLogger logger = new TiwiLogger(OWNER, "gdo1", "install");
        logger.addLog("step", "Wi-Fi", "joined");
        // Saved against the application context before the phone acts.
        logger.saveDiagnostic(RuntimeEnvironment.getApplication());
        // Leaving home for the more screen and coming back is the step the test relies on to get
        // the saved diagnostic, with its joined entry, into the cloud's debug logs.
        phone.command("tap home_moreButtonImage");
        phone.command("back");
        phone.command("wait 0.5");
        assertTrue(stands.cloud.debugLogs().stream().anyMatch(log -> log.contains("joined")));
    }
}
