/*
 * Covers the camera settings screen and the screens it leads to, plus event history, user settings
 * and the debug environment picker. Each is opened with "start" after setUp's camera login. Most
 * tests go through settings(), which opens CameraSettingsActivity for camera 12, the garage
 * camera. They then check both the screen and the camera server's record of that camera, its
 * alerts, subscriptions and users. The two purchase tests share buy() and differ only in whether
 * the server accepts payment.
 */
package com.mellator.smartvueapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.mellator.smartvueapiclient.model.Services.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceShell;
import standin.Stands;

/** Camera settings, time zone, subscriptions and payment, event history, user settings, environments. */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private static final String GARAGE = "00A0C9140C12";

    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        phone.command("camera-login");
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
        // cameraMacToRemove is static and is set by removeCameraFlagsItAndCloses, so it is cleared
        // for the next test.
        SMVMellatorHelper.cameraMacToRemove = null;
    }

    private void settings() throws Exception {
        phone.command("camera-abilities");
        phone.command("start com.mellator.smartvueapiclient.controller.CameraSettingsActivity cameraID:int=12 cameraMac=" + GARAGE);
        phone.command("wait 1");
    }

    private String top() {
        // Returns the simple class name of the top screen. It throws when no screen is on top,
        // which is why removeCameraFlagsItAndCloses checks phone.top() directly.
        return phone.top().getClass().getSimpleName();
    }

    /** Recording on leads to the subscription screens; a plan is bought there with a card. */
    private void buy() throws Exception {
        phone.command("check checkBoxRecording");
        phone.command("wait 1");
        phone.command("tap Add Cancel Subscriptions");
        phone.command("wait 1");
        // Rows and buttons are also tapped by their visible text, so this plan label must match
        // the screen's wording exactly.
        phone.command("tap 7 Day Cloud Recording - $4.99 / month");
        phone.command("type editTextCardNumber 4242424242424242");
        phone.command("type editTextCardExpMonth 12");
        phone.command("type editTextCardExpYear 2030");
        phone.command("type editTextCardCVC 123");
        phone.command("tap btnPurchase");
        phone.command("wait 1");
    }

    @Test
    public void aRecordingCameraShowsItsRecordingWithoutActingOnIt() throws Exception {
        // Camera 11 is opened without camera-abilities. The test only needs the box checked and
        // the screen still open, and asserts no server change.
        phone.command("start com.mellator.smartvueapiclient.controller.CameraSettingsActivity cameraID:int=11 cameraMac=00A0C9140C11");
        phone.command("wait 1");
        assertEquals("CameraSettingsActivity", top());
        assertTrue(((android.widget.CheckBox) phone.find("checkBoxRecording")).isChecked());
    }

    @Test
    public void renameSavesTheName() throws Exception {
        settings();
        phone.command("tap btnEdit");
        phone.command("type editTextName Back Garage");
        // The second tap on btnEdit saves. After that its label returns to "Edit" and the cache
        // holds the new name.
        phone.command("tap btnEdit");
        phone.command("wait 1");
        assertEquals("Edit", phone.text("btnEdit"));
        assertEquals("Back Garage", DataCache.getInstance().getCameraByMac(GARAGE).name);
    }

    @Test
    public void audioSwitchMutesTheCamera() throws Exception {
        settings();
        phone.command("check checkBoxAudio");
        phone.command("wait 1");
        assertTrue(phone.shown("Audio is turned off."));
        assertTrue(stands.cameras.camera(GARAGE).settings.get("MUTE").getAsBoolean());
    }

    @Test
    public void motionAlertsCreateAndRemoveTheAlert() throws Exception {
        settings();
        phone.command("check checkBoxAlerts");
        phone.command("wait 1");
        // After the first check exactly one alert named "PUSH_" plus the MAC may exist. The second
        // check must leave no alerts at all.
        assertEquals(1, stands.cameras.alerts().stream().filter(a -> ("PUSH_" + GARAGE).equals(a.name)).count());
        phone.command("check checkBoxAlerts");
        phone.command("wait 1");
        assertTrue(stands.cameras.alerts().isEmpty());
    }

    @Test
    public void orientationSetsFlip() throws Exception {
        settings();
        phone.command("pick spinnerOrientation Mirrored");
        phone.command("wait 1");
        assertEquals(2, stands.cameras.camera(GARAGE).settings.get("FLIP").getAsInt());
    }

    @Test
    public void removeCameraFlagsItAndCloses() throws Exception {
        settings();
        phone.command("tap Remove Camera");
        assertEquals(GARAGE, SMVMellatorHelper.cameraMacToRemove);
        // This removal only records the MAC in a static and closes the screen; nothing on the
        // server is asserted.
        assertNull(phone.top());        // the screen has closed
    }

    @Test
    public void timeZoneIsSetOnTheNvr() throws Exception {
        settings();
        phone.command("tap Change Timezone");
        phone.command("tap (GMT-07:00) Mountain Time");
        phone.command("wait 1");
        phone.command("back");
        assertEquals("(GMT-07:00) Mountain Time", phone.text("lblTimezone"));
        // The picked row's text shows in the label, while the cache's NVR 1 must store the
        // matching zone id.
        assertEquals("America/Denver", DataCache.getInstance().getNVRWithID(1).timezoneCode);
    }

    @Test
    public void unpaidRecordingOpensSubscriptionsAndThePurchaseIsRefused() throws Exception {
        settings();
        buy();
        assertTrue(phone.shown("The card could not be used."));
        assertTrue(stands.cameras.subscriptions().isEmpty());
        assertTrue(stands.cameras.camera(GARAGE).suspended);
    }

    @Test
    public void paidPurchaseAssignsTheCameraAndRecordingTurnsOn() throws Exception {
        // Payment is switched on before the screen opens, so the same card steps as in the refused
        // case now succeed.
        stands.cameras.setPaid(true);
        settings();
        buy();
        // The new subscription carries the camera's MAC in its metadata, and the assign button
        // later shows the camera's name.
        assertEquals(GARAGE, stands.cameras.subscriptions().get(0).metadata.get("camera").getAsString());
        assertTrue(phone.shown("lblPlanName"));
        phone.command("back");
        phone.command("wait 1");
        assertEquals("Garage", phone.text("btnAssignSubscription"));
        phone.command("back");
        phone.command("wait 1");
        // Recording may already show as on after the purchase. Unchecking it first makes the next
        // check a real switch to on.
        if (((android.widget.CheckBox) phone.find("checkBoxRecording")).isChecked()) phone.command("check checkBoxRecording");
        phone.command("check checkBoxRecording");
        phone.command("wait 1");
        assertFalse(stands.cameras.camera(GARAGE).suspended);
    }

    @Test
    public void historyListsByDaySeeMoreAndOpensAnEvent() throws Exception {
        phone.command("camera-motion 00A0C9140C11 6");
        phone.command("start com.mellator.smartvueapiclient.controller.EventHistoryActivity");
        phone.command("wait 1");
        // the six and the seeded events since midnight on the phone
        long midnight = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        // Counts both cameras' events since that midnight. With 9 of them, the header must read
        // "Today (9 events)".
        long today = java.util.stream.Stream.of("00A0C9140C11", GARAGE).flatMap(mac -> stands.cameras.events(mac).stream())
                .filter(e -> e.start >= midnight).count();
        assertEquals("Today (" + today + " events)", phone.text("lblHeader"));
        phone.command("scroll listEventHistory");
        phone.command("wait 1");
        phone.command("tap See More");
        assertEquals("EventHistoryDatedActivity", top());
        phone.command("tap btnGoToEvent");
        assertEquals("DetailCameraActivity", top());
    }

    @Test
    public void passwordChangeChecksAndSaves() throws Exception {
        phone.command("start com.mellator.smartvueapiclient.controller.UserSettingsActivity");
        assertEquals("Pat Example", phone.text("lblFullname"));
        phone.command("tap Change Password");
        phone.command("type editTextPassword short");
        phone.command("tap Save");
        // A five-letter password must be refused with this exact message while the confirm field
        // is still empty.
        assertEquals("Password fails complexity requirements", phone.text("lblError"));
        phone.command("type editTextPassword Garage#2027x");
        phone.command("type editTextConrfimPassword Garage#2027x");
        phone.command("tap Save");
        phone.command("wait 1");
        assertTrue(phone.shown("Password change successful."));
        // The server must store the new password exactly as typed.
        assertEquals("Garage#2027x", stands.cameras.user("owner@example.test").password);
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        String token = DataCache.getInstance().token;
        phone.command("start com.mellator.smartvueapiclient.controller.UserSettingsActivity");
        phone.command("tap Logout");
        phone.command("wait 1");
        assertFalse(stands.cameras.hasSession(token));
        // With the session gone, no screen is left on top.
        assertNull(phone.top());
    }

    @Test
    public void debugScreenChoosesAnEnvironment() throws Exception {
        phone.command("start com.mellator.smartvueapiclient.controller.DebugVueActivity environment=local");
        phone.command("wait 1");
        phone.command("touch Local stand-in");
        assertEquals("local", WebService.getInstance().environmentID);
        // The choice must reach both the running WebService and the "ENV" preferences, so it is
        // kept in memory and in storage.
        assertEquals("local", RuntimeEnvironment.getApplication().getSharedPreferences("ENV", 0).getString("environmentID", null));
    }
}
