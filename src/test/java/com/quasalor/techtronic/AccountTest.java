/*
 * Tests the signed-in account features reached from GdoHomeActivity's drawer: account settings,
 * help pages, support, about and geofencing. logIn signs on through the DeviceShell phone before
 * each test, and drawer() opens a screen by its row position. Tests act through phone commands,
 * then check the top screen, view text, the cloud's record of the user and values kept through
 * UserCredentialUtil. Play services location, geofencing and maps are replaced by PlayServices
 * shadows, whose circle radius and registered fences the geofence tests read.
 */
package com.quasalor.techtronic;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.quasalor.techtronic.activities.EntranceActivity;
import com.quasalor.techtronic.activities.LaunchActivity;
import com.quasalor.techtronic.util.UserCredentialUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DeviceShell;
import standin.PlayServices;
import standin.Stands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account settings, help screens and geofencing, from the home screen's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.FusedLocation.class, PlayServices.Geofencing.class,
        PlayServices.GeofenceBuilder.class, PlayServices.Maps.class, PlayServices.CameraUpdates.class})
public class AccountTest {

    // The signed-in account, used to read both the cloud's record and the locally stored settings.
    private static final String OWNER = "owner@example.test";
    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void logIn() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        phone.logIn();
    }

    @After
    public void shutdown() throws Exception {
        stands.shutdown();
    }

    /** Taps a row of the home screen's drawer, as GdoHomeActivity's list hands it on. */
    private void drawer(int row) throws Exception {
        ((ListView) phone.top().findViewById(R.id.drawer_listView)).performItemClick(null, row, row);
        // Tests read phone.top() as soon as drawer returns, so the click is settled here first.
        phone.settle();
    }

    private String shown() {
        // Returns the simple class name of the top screen, the usual check of where a step landed.
        return phone.top().getClass().getSimpleName();
    }

    @Test
    public void changeNameSavesItAndThePickedPhotoShowsInTheDrawer() throws Exception {
        // Row 0 opens account settings; rows 4 to 8 are used below for help, support and about.
        drawer(0);
        phone.command("tap account_settings_name_layout");
        phone.command("type change_name_editText Pat Q Owner");
        phone.command("tap change_name_addPhotoButton");
        // The add-photo button must ask with an ACTION_PICK intent. The photo command then answers
        // with a drawable from the app's resources.
        assertEquals(Intent.ACTION_PICK, phone.asked.getAction());
        phone.command("photo src/main/res/drawable/notification_200.png");
        phone.command("tap change_name_saveButton");
        phone.command("wait 1");
        assertEquals("Pat Q Owner", stands.cloud.user(OWNER).getAsJsonObject("metaData").get("userName").getAsString());
        assertEquals("Pat Q Owner", phone.text("account_settings_nameText"));
        assertFalse(UserCredentialUtil.getUserPhoto(phone.top(), OWNER).isEmpty());
        phone.command("back");
        // The photo saved above must reach the home drawer's user image.
        assertNotNull(((ImageView) phone.top().findViewById(R.id.home_drawer_user_image)).getDrawable());
    }

    @Test
    public void changeEmailNeedsThePasswordAndTheNextStartStillLogsIn() throws Exception {
        drawer(0);
        phone.command("tap account_settings_emailLayout");
        phone.command("type change_email_newEmailEditText pat@example.test");
        phone.command("tap change_email_saveButton");
        // With the password empty, the save is refused by an error on the field. A wrong password
        // instead gets a dialog, which dialogButton dismisses.
        assertNotNull(((EditText) phone.find("change_email_passwordEditText")).getError());
        phone.command("type change_email_passwordEditText wrong-one");
        phone.command("tap change_email_saveButton");
        phone.command("wait 1");
        assertEquals("The password is wrong", phone.text("messageTextView"));
        phone.command("tap dialogButton");
        phone.command("type change_email_passwordEditText garage-123");
        phone.command("tap change_email_saveButton");
        phone.command("wait 1");
        assertEquals("pat@example.test", phone.text("account_settings_emailText"));
        // The cloud must accept the new email with the unchanged password.
        assertTrue(stands.cloud.logsIn("pat@example.test", "garage-123"));
        phone.command("start com.quasalor.techtronic.activities.LaunchActivity"); // auto-login sends the varName
        phone.command("wait 2");
        assertEquals("GdoHomeActivity", shown());
    }

    @Test
    public void changePasswordRefusesAMismatch() throws Exception {
        drawer(0);
        phone.command("tap account_settings_passwordLayout");
        phone.command("type change_password_oldPasswordEditText garage-123");
        phone.command("type change_password_newPasswordEditText garage-456");
        phone.command("type change_password_confirmPasswordEditText garage-789");
        phone.command("tap change_password_saveButton");
        phone.command("wait 1");
        // The mismatch must be flagged on the confirm field and must leave the old password still
        // working on the cloud.
        assertNotNull(((EditText) phone.find("change_password_confirmPasswordEditText")).getError());
        assertTrue(stands.cloud.logsIn(OWNER, "garage-123"));
        phone.command("type change_password_confirmPasswordEditText garage-456");
        phone.command("tap change_password_saveButton");
        phone.command("wait 1");
        // Once the two fields match, the screen returns to AccountSettings and the new password
        // must log in.
        assertEquals("AccountSettings", shown());
        assertTrue(stands.cloud.logsIn(OWNER, "garage-456"));
    }

    @Test
    public void notificationRecipientsAreAddedListedAndDeleted() throws Exception {
        drawer(0);
        phone.command("tap account_settings_addUserNotificationLayout");
        phone.command("tap user_notifications_addNotificationImage");
        phone.command("type add_user_notification_editText spouse@example.test");
        phone.command("back");
        phone.command("wait 1");
        // The recipient is typed and the screen is left with back, with no save button. Afterwards
        // it must be listed, and the cloud's deliveries must hold an "email" entry for it.
        assertEquals("spouse@example.test", phone.text("user_notification_editText"));
        assertTrue(stands.cloud.deliveries(OWNER).contains("email spouse@example.test"));
        phone.command("tap user_notification_removeImage");
        phone.command("wait 1");
        // After removal, no delivery text may contain "email ", and dismissing the dialog must
        // leave the list empty.
        assertFalse(stands.cloud.deliveries(OWNER).toString().contains("email "));
        phone.command("tap dialogButton");
        assertEquals(0, ((android.view.ViewGroup) phone.find("user_notification_notificationsContainer")).getChildCount());
    }

    @Test
    public void securityPreferencesSetAPinThenAutoLogoutWhichTheNextStartHonours() throws Exception {
        drawer(0);
        phone.command("tap account_settings_securityPreferencesLayout");
        phone.command("check settings_security_requirePasscodeCheckbox");
        assertEquals("CreatePasscodeActivity", shown());
        // split("") yields one string per character, so this taps the eight keys 1, 2, 3, 4, 1, 2,
        // 3, 4 in order.
        for (String digit : "12341234".split("")) phone.command("tap passcode_input_" + digit);
        assertEquals("ChangeSecurityPreferencesActivity", shown());
        assertTrue(UserCredentialUtil.getUserPreferencesUsesPincode(phone.top(), OWNER));
        phone.command("check settings_security_autoLogOutCheckbox");
        // Turning on auto logout must turn the passcode off. The next LaunchActivity start must
        // then stop at EntranceActivity instead of going home.
        assertFalse(UserCredentialUtil.getUserPreferencesUsesPincode(phone.top(), OWNER));
        phone.command("start com.quasalor.techtronic.activities.LaunchActivity");
        phone.command("wait 1");
        assertEquals("EntranceActivity", shown());
    }

    @Test
    public void emailPreferencesAreSavedOnLeaving() throws Exception {
        drawer(0);
        phone.command("tap account_settings_emailPreferencesLayout");
        phone.command("check change_email_preferences_promotionsCheckbox");
        phone.command("back");
        phone.command("wait 1");
        assertEquals("AccountSettings", shown());
        JsonObject options = stands.cloud.user(OWNER).getAsJsonObject("accountOptions");
        // The promotions box checked here must be saved as true once the screen is left with back.
        // The product-info option, left alone, must be saved as false.
        assertTrue(options.get("homeDepotPromotions").getAsBoolean());
        assertFalse(options.get("receiveProductInfo").getAsBoolean());
    }

    @Test
    public void invitesAreAcceptedByPinOrPromptAndRemovedAndAnAcceptedOpenerShowsOnHome() throws Exception {
        drawer(0);
        phone.command("tap account_settings_invitesLayout");
        phone.command("wait 1");
        // The invite PIN is sent and its result dialog dismissed before the list is reopened.
        phone.command("type invites_pinEditText 2468");
        phone.command("tap invites_sendButton");
        phone.command("wait 1");
        phone.command("tap dialogButton");
        phone.command("back");
        phone.command("tap account_settings_invitesLayout");
        phone.command("wait 1");
        // Each removal is confirmed with dialogYesButton. Afterwards the one row left must be the
        // accepted invite for "Shed Door".
        phone.command("tap Accepted (tap to remove)");
        phone.command("tap dialogYesButton");
        phone.command("wait 1");
        phone.command("tap Pending (tap to remove)");
        phone.command("tap dialogYesButton");
        phone.command("wait 1");
        assertEquals("Shed Door", phone.text("cell_invitedUserName"));
        assertEquals("Accepted (tap to remove)", phone.text("cell_invitedUserStatus"));
        phone.command("back");
        phone.command("back");
        phone.command("wait 2");
        // Up to four forward taps cycle the home screen's openers until the status mentions "Shed
        // Door"; if none does, the assert below fails.
        for (int i = 0; i < 4 && !phone.text("home_garageDoorStatus").contains("Shed Door"); i++) phone.command("tap home_cycleForwardImage");
        assertTrue(phone.text("home_garageDoorStatus").contains("Shed Door"));
    }

    @Test
    public void helpScreensLoadTheirPages() throws Exception {
        String[] pages = {"installation-guide", "installation-troubleshooting", "config-faqs"};
        for (int row = 4; row <= 6; row++) {
            drawer(row);
            // Rows 4, 5 and 6 pair with the guide, troubleshooting and FAQ web views and with
            // pages[row − 4]. For row 5, the troubleshooting view must have loaded a URL ending in
            // "installation-troubleshooting".
            assertTrue(shadowOf((android.webkit.WebView) phone.top().findViewById(row == 4 ? R.id.installation_guide_webView
                    : row == 5 ? R.id.troubleshooting_webView : R.id.faq_webView)).getLastLoadedUrl().endsWith(pages[row - 4]));
            phone.command("back");
        }
        // The quick start guide is started directly rather than from a drawer row, and it reuses
        // the installation guide's web view id.
        phone.command("start com.quasalor.techtronic.activities.settings.QuickStartGuideActivity");
        assertTrue(shadowOf((android.webkit.WebView) phone.find("installation_guide_webView")).getLastLoadedUrl().endsWith("quick-start-guide"));
    }

    @Test
    public void supportCallsOnceAllowedAndMailsThroughAChooser() throws Exception {
        drawer(7);
        phone.command("tap support_callButton");
        // The first tap meets the permission prompt, which "allow" answers; only the second tap
        // must produce the ACTION_CALL.
        phone.command("allow");
        phone.command("tap support_callButton");
        assertEquals(Intent.ACTION_CALL, phone.asked.getAction());
        assertEquals("tel:15550100000", phone.asked.getDataString());
        phone.command("tap support_emailButton");
        // The mail button sends a chooser, so the mail intent itself is the chooser's
        // EXTRA_INTENT. The scheme-specific part of its data is the address.
        Intent mail = phone.asked.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void aboutShowsTheBuildVersionAndLinksToTerms() throws Exception {
        drawer(8);
        // The label must end with the build's VERSION_NAME, so the check follows the build without
        // a hard-coded number.
        assertTrue(phone.text("about_versionText").endsWith(BuildConfig.VERSION_NAME));
        phone.command("tap about_termsText");
        assertEquals("TermsActivity", shown());
        assertTrue(shadowOf((android.webkit.WebView) phone.find("terms_webView")).getLastLoadedUrl().endsWith("/terms"));
        phone.command("tap titlebar_back_image");
        assertEquals("AboutActivity", shown());
    }

    /** From the account settings' Geofence row: pick the opener, a 300 m radius, open on arrival, close on leaving, enable. */
    private JSONObject setUpGeofence() throws Exception {
        // The phone is placed at 40.0, -75.0 before the screen opens, and this is the LAT later
        // found in the stored settings.
        phone.command("location 40.0 -75.0");
        drawer(0);
        phone.command("tap account_settings_geofenceLayout");
        assertEquals("GeofenceActivity", shown());
        phone.command("allow");
        phone.command("wait 0.2");
        // Setting the seek bar to 100 must give a 300 m radius, both in the label and in
        // PlayServices.circle.
        phone.command("type geofence_radiusSeekBar 100");
        assertEquals("300", phone.text("geofence_radiusValue"));
        assertEquals(300, PlayServices.circle, 0);
        phone.command("check geofence_openSwitch");
        phone.command("check geofence_closeSwitch");
        phone.command("check geofence_enabledSwitch");
        // Enabling must register the fence named "GDO Geofence" with the geofencing shadow.
        assertTrue(PlayServices.registered("GDO Geofence"));
        phone.command("back");
        // Returns the settings UserCredentialUtil keeps for the owner, read back after leaving the
        // screen.
        return new JSONObject(UserCredentialUtil.getUserGeofenceSettings(phone.top(), OWNER));
    }

    @Test
    public void geofenceIsSetUpFromAccountSettingsAndReAddedOnBoot() throws Exception {
        JSONObject stored = setUpGeofence();
        assertEquals(300, stored.getInt("RADIUS"));
        assertTrue(stored.getBoolean("OPEN") && stored.getBoolean("CLOSE") && stored.getBoolean("ENABLED"));
        assertEquals(40.0, stored.getDouble("LAT"), 1e-9);
        phone.command("boot");
        assertTrue(PlayServices.registered("GDO Geofence"));
    }

    @Test
    public void geofenceArrivalOpensTheDoorWithTheStoredSessionAndNotifies() throws Exception {
        // VAR_NAME from the stored settings names the door whose state the cloud is asked for
        // below.
        String door = setUpGeofence().getString("VAR_NAME");
        // 0.1 degree of latitude is about 11 km, far outside the 300 m circle, so moving out and
        // back again gives a fresh arrival.
        phone.command("location 40.1 -75.0");
        phone.command("wait 5");
        phone.command("location 40.0 -75.0");
        phone.command("wait 7");
        // The arrival must have set that door's doorState attribute to "1" on the cloud.
        assertEquals("1", stands.cloud.attribute(door, "garageDoor_1", "doorState"));
        // the service's location threads end once they have their fix
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("UploaderService-Uploader")));
        android.app.NotificationManager manager = phone.top().getSystemService(android.app.NotificationManager.class);
        assertEquals("Entering Geofence", shadowOf(manager).getAllNotifications().get(0).extras.getString("android.text"));
    }
}
