/*
 * Robolectric tests of the opener's settings, trigger, activity log, module map and module
 * settings screens, each run against a fresh Stands environment with a DeviceShell.Phone that has
 * logged in. Each test selects the opener labelled "Left Door" on home first. The test then drives
 * screens through command strings passed to phone.command, such as tap, check, type, pick, back
 * and wait. It checks what the screens show and, through stands.cloud.attribute for gdo1, which
 * values reached the cloud. The helpers read the stands and phone fields, so they only work after
 * setUp has run, and tearDown shuts the stands down after every test.
 */
package com.quasalor.techtronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quasalor.techtronic.activities.GdoHomeActivity;
import com.quasalor.techtronic.util.SegmentedToggleSwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceShell;
import standin.Stands;

/** The opener's settings and module screens, driven from home against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OpenerSettingsTest {

    /**
     * Built anew in setUp and shut down in tearDown, so attribute, invite and module changes made
     * by one test do not carry into the next.
     */
    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        phone.logIn();
        // Home selects the first opener whose details arrive; these jobs use gdo1 ("Left Door").
        if (!phone.text("home_garageDoorStatus").startsWith("Left Door")) {
            ((GdoHomeActivity) phone.top()).cycleSelectedGDO(phone.find("home_cycleForwardImage"));
            // Lets the screen catch up after the cycle, so the status text is read again only
            // after it has changed.
            phone.settle();
        }
        assertTrue(phone.text("home_garageDoorStatus").startsWith("Left Door"));
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
    }

    /**
     * Sends the commands to the phone one after another in the given order; a command that throws
     * stops the rest.
     */
    private void run(String... commands) throws Exception {
        for (String c : commands) phone.command(c);
    }

    /**
     * Gives the simple class name of the topmost activity, so tests compare against strings such
     * as "InfoActivity" without importing each activity class.
     */
    private String screen() {
        return phone.top().getClass().getSimpleName();
    }

    /**
     * Clicks a drawer row by position on whatever activity is on top, passing the position as the
     * id too and a null view. settle then lets the new screen become the top before the caller
     * checks it: drawer(2) reaches ActivityLogActivity and drawer(3) reaches ModuleMapActivity in
     * the tests below.
     */
    private void drawer(int position) throws Exception {
        AdapterView<?> list = (AdapterView<?>) phone.top().findViewById(R.id.drawer_listView);
        list.performItemClick(null, position, position);
        phone.settle();
    }

    /**
     * Always reads from gdo1; it returns null where the cloud has no such attribute, as the module
     * map test relies on after a removal.
     */
    private String attribute(String module, String name) {
        return stands.cloud.attribute("gdo1", module, name);
    }

    @Test
    public void settingsSendVacationPresetUnitsLightAndDoorAlerts() throws Exception {
        // The one-second wait lets the settings screen fill in the opener's values before they are
        // read.
        run("tap home_moreButtonImage", "wait 1");
        assertEquals("Left Door", phone.text("settings_renameGdoValue"));
        assertEquals("24", attribute("garageDoor_1", "presetPosition")); // showing a preset sends nothing
        // The light timer is picked on a separate screen opened from the motion sensor row, and
        // "back" returns to settings before the away info button opens InfoActivity.
        run("check settings_gdo_vacationAwaySwitch", "check settings_gdo_measurementUnitSwitch",
                "tap settings_gdo_radioEighteenInch", "check settings_gdo_doorOpensNotificationSwitch",
                "tap settings_gdo_motionSensorLayout", "pick light_numberPicker 7 min", "back",
                "tap gdo_settings_awayInfoButton");
        assertEquals("InfoActivity", screen());
        phone.find("Vacation mode");
        // Leaving the info screen and waiting gives the changes time to reach the cloud before the
        // attributes are read.
        run("back", "wait 1");
        assertEquals("true", attribute("garageDoor_1", "vacationMode"));
        assertEquals("18", attribute("garageDoor_1", "presetPosition"));
        assertEquals("7", attribute("garageLight_1", "lightTimer"));
        // Settings is closed and opened again, so the checks below read what a newly opened screen
        // shows for the saved choices.
        run("back", "wait 1", "tap home_moreButtonImage", "wait 1");
        // With the measurement unit switch checked, the eighteen-inch option is labelled in
        // centimetres as "45 cm".
        assertEquals("45 cm", phone.text("settings_gdo_radioEighteenInch"));
        assertTrue(((android.widget.Checkable) phone.find("settings_gdo_radioEighteenInch")).isChecked());
        assertTrue(((android.widget.Checkable) phone.find("settings_gdo_doorOpensNotificationSwitch")).isChecked());
        // Only the door-opens alert was checked, so the door-closes alert must still be off.
        assertFalse(((android.widget.Checkable) phone.find("settings_gdo_doorClosesNotificationSwitch")).isChecked());
        assertEquals("7 min", phone.text("settings_gdo_motionSensorValue"));
    }

    @Test
    public void settingsInviteAndRemoveUsersThenRemoveTheOpener() throws Exception {
        // Confirming the invite dialog adds a row for the typed e-mail and makes the cloud hold an
        // invite pin for it.
        run("tap home_moreButtonImage", "wait 1", "tap settings_gdo_sendInviteButton",
                "type inviteEditText friend@example.test", "tap dialogYesButton", "wait 1");
        assertEquals("friend@example.test", phone.text("cell_invitedUserName"));
        assertNotNull(stands.cloud.invitePin("gdo1", "friend@example.test"));
        // Tapping the invited user's status and confirming must remove both the row and the
        // cloud's invite, checked through the empty container and the null pin.
        run("tap cell_invitedUserStatus", "tap dialogYesButton", "wait 1");
        assertEquals(0, ((ViewGroup) phone.find("settings_gdo_invitedUsersContainer")).getChildCount());
        assertEquals(null, stands.cloud.invitePin("gdo1", "friend@example.test"));
        // The remove action is found by its visible text rather than by id; after confirming, the
        // app returns home and shows Right Door instead of the removed opener.
        run("tap Remove from account", "tap dialogYesButton", "wait 2");
        assertEquals("GdoHomeActivity", screen());
        assertTrue(phone.text("home_garageDoorStatus").startsWith("Right Door"));
    }

    @Test
    public void triggerScreensSaveAndReopenWithWhatWasSaved() throws Exception {
        // The two-letter name "ab" does not get past back: the app stays on RenameActivity, and
        // the dialogButton tap dismisses its dialog before the real rename is typed.
        run("tap home_moreButtonImage", "wait 1",
                "tap settings_renameGdoLayout", "type rename_editText ab", "back");
        assertEquals("RenameActivity", screen());
        // Each trigger screen is opened from settings, edited, and left with back plus a
        // one-second wait so it is saved before the next is opened. The opener's and the camera's
        // motion rows both open a screen using the motion_* ids.
        run("tap dialogButton", "tap settings_renameGdoLayout", "type rename_editText Garage Left", "back", "wait 1",
                "tap settings_gdo_longerThanLayout", "check longer_enableSwitch", "pick longer_numberPicker 15 min", "back", "wait 1",
                "tap settings_gdo_openAfterLayout", "check after_enableSwitch", "pick after_timePicker 21:30", "back", "wait 1",
                "tap settings_gdo_motionDetectionLayout", "check motion_enableSwitch", "pick motion_timePicker 08:00",
                "pick motion_numberPicker 2 Hour", "check motion_notifyClosedSwitch", "back", "wait 1",
                "tap settings_camera_motionDetectionLayout", "check motion_enableSwitch", "pick motion_numberPicker 30 min",
                "back", "wait 1");
        assertEquals("GDOSettingsActivity", screen());
        assertEquals("Garage Left", phone.text("settings_renameGdoValue"));
        assertEquals("15 min", phone.text("settings_gdo_openLongerValue"));
        // The 21:30 picked earlier is shown in 12-hour form, "9:30pm".
        assertEquals("9:30pm", phone.text("settings_gdo_openAfterValue"));
        assertEquals("On", phone.text("settings_gdo_motionDetectedStatus"));
        assertEquals("On", phone.text("settings_cameraMotionDetectedStatus"));
        // Reopening the opener's motion screen checks that the picked duration and start hour come
        // back as saved.
        run("tap settings_gdo_motionDetectionLayout");
        assertEquals("2 Hour", pickerShows("motion_numberPicker"));
        assertFalse(((android.widget.Checkable) phone.find("motion_notifyClosedSwitch")).isChecked());
        assertEquals(8, ((android.widget.TimePicker) phone.find("motion_timePicker")).getHour());
        run("back", "tap settings_camera_motionDetectionLayout");
        // The camera's motion screen keeps its own 30 min, apart from the opener's 2 Hour, even
        // though both use motion_numberPicker.
        assertEquals("30 min", pickerShows("motion_numberPicker"));
        run("back", "tap settings_gdo_longerThanLayout");
        assertEquals("15 min", pickerShows("longer_numberPicker"));
    }

    /**
     * getDisplayedValues is indexed from zero while getValue counts from getMinValue, so the
     * minimum is subtracted: with minimum 1 and value 3 it returns the third label, index 2. The
     * picker must have displayed values set.
     */
    private String pickerShows(String id) {
        android.widget.NumberPicker p = (android.widget.NumberPicker) phone.find(id);
        return p.getDisplayedValues()[p.getValue() - p.getMinValue()];
    }

    @Test
    public void activityLogShowsEarlierDoorMovesAndClears() throws Exception {
        // Opening the door first gives the log an entry; the 1.5 s wait lets it be recorded before
        // the drawer opens the log.
        run("tap home_openGDOButton", "wait 1.5");
        drawer(2);
        run("wait 1");
        assertEquals("ActivityLogActivity", screen());
        assertTrue(phone.text("log_message_textValue").endsWith(" - Door opened"));
        // On the log screen the title bar's settings button clears the log, after which the header
        // shows the empty text.
        run("tap titlebar_settings_button", "wait 1");
        assertEquals("No activity yet", phone.text("log_header_textValue"));
    }

    @Test
    public void moduleMapShowsPortsAddsAndRemovesACordReel() throws Exception {
        drawer(3);
        assertEquals("ModuleMapActivity", screen());
        // The port is chosen in a picker as "1-2" before Done adds the cord reel and returns to
        // the map.
        run("tap module_map_addModuleButton", "tap add_module_portTextView", "pick add_module_numberPicker 1-2",
                "tap add_module_doneButton", "wait 1");
        assertEquals("ModuleMapActivity", screen());
        // The added reel appears in the cloud under extCord_0 with moduleId 8, and the map's last
        // row shows the picked port.
        assertEquals("8", attribute("extCord_0", "moduleId"));
        assertEquals("1-2", lastPortShown());
        run("tap mapped_module_removeImage", "tap dialogYesButton", "wait 1");
        // After the remove dialog is confirmed, extCord_9 reports no moduleId.
        assertEquals(null, attribute("extCord_9", "moduleId"));
    }

    /**
     * Reads the port label of the last row in the module container, which holds the most recently
     * shown module.
     */
    private String lastPortShown() {
        ViewGroup rows = (ViewGroup) phone.find("module_map_moduleContainerLayout");
        return ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.mapped_module_portTextView)).getText().toString();
    }

    @Test
    public void environmentSensorLimitsUnitsAndLowBatteryAlerts() throws Exception {
        run("tap module_environment_moreButton", "wait 1");
        // Limits start in Fahrenheit; after the units toggle the 90 ℉ limit reads "32 ℃", 90 ℉
        // being about 32.2 ℃.
        assertEquals("90 ℉", phone.text("max_temp_textview"));
        run("check settings_environment_unitsToggleSwitch");
        assertEquals("32 ℃", phone.text("max_temp_textview"));
        run("check settings_environment_lowBatterySwitch", "tap settings_environment_maxTemperatureLayout");
        assertEquals("PickerNotificationActivity", screen());
        // The picker opens at the current limit in the chosen units.
        assertEquals("32 ℃", pickerShows("settings_numberPicker"));
        run("check notification_enable_switch", "pick settings_numberPicker 30 ℃", "back", "wait 1");
        assertEquals("EnvironmentSensorActivity", screen());
        assertEquals("30 ℃", phone.text("max_temp_textview"));
        // After the humidity limit is saved, two backs leave the sensor settings and reach home,
        // whose environment card is read next.
        run("tap settings_environment_minHumidityLayout", "pick settings_numberPicker 25 %", "back", "wait 1",
                "back", "wait 1");
        assertEquals("22 ℃", phone.text("module_temperature_value")); // home's card converts the 72 ℉ reading
        // Reopening the sensor settings checks that the humidity limit, the low battery alert and
        // the max temperature alert were kept.
        run("tap module_environment_moreButton", "wait 1");
        assertEquals("25 %", phone.text("min_hum_textview"));
        assertTrue(((android.widget.Checkable) phone.find("settings_environment_lowBatterySwitch")).isChecked());
        run("tap settings_environment_maxTemperatureLayout");
        assertTrue(((android.widget.Checkable) phone.find("notification_enable_switch")).isChecked());
    }

    @Test
    public void parkAssistAndSpeakerSettingsReachTheOpener() throws Exception {
        // Parking settings open without a wait; calibration starts on and the timer starts at 3
        // min.
        run("tap module_parkAssist_moreButton");
        assertTrue(((android.widget.Checkable) phone.find("settings_parking_calibrationSwitch")).isChecked());
        assertEquals("3 min", pickerShows("settings_parking_numberPicker"));
        // The "check" command here turns the calibration switch, already on, off, which reaches
        // the cloud as autoOn "false"; the 6 min pick arrives as laserTimer "6".
        run("check settings_parking_calibrationSwitch", "pick settings_parking_numberPicker 6 min", "wait 1");
        assertEquals("false", attribute("parkAssistLaser_3", "autoOn"));
        assertEquals("6", attribute("parkAssistLaser_3", "laserTimer"));
        run("tap settings_parking_calibrateInfoButton");
        assertEquals("InfoActivity", screen());
        // Two backs leave the info screen and parking settings; switching the speaker toggle on
        // then sends micEnable "true".
        run("back", "back", "wait 1", "tap module_layout_moreButton", "check settings_speakerToggleSwitch", "wait 1");
        assertEquals("true", attribute("btSpeaker_4", "micEnable"));
    }

    @Test
    public void segmentedSwitchReadsItsStyleableDrawables() {
        // Inflates the speaker settings layout directly from the application context, without
        // going through the phone.
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_speaker_settings, null);
        SegmentedToggleSwitch toggle = view.findViewById(R.id.settings_speakerToggleSwitch);
        // The switch's first two children are the image buttons for its two sides.
        ImageButton left = (ImageButton) toggle.getChildAt(0), right = (ImageButton) toggle.getChildAt(1);
        assertNotNull(left.getDrawable());
        assertNotNull(right.getDrawable());
        // Kept so that, after the right side is clicked, the button must show a different drawable
        // object than before.
        android.graphics.drawable.Drawable rightOff = right.getDrawable();
        right.performClick();
        assertTrue(toggle.isSelected());
        assertNotSame(rightOff, right.getDrawable());
    }
}
