/*
 * Drives DetailCameraActivity through DeviceShell commands and checks the result both on screen
 * and in the camera server state that Stands keeps. Before each test, setUp records an archive
 * window on the driveway camera, signs on, opens the detail screen for the first camera of the
 * first NVR and waits. Assertions read view text and drawables by id, the server's frame, event,
 * PTZ and audio counters, and files the app writes.
 */
package com.mellator.smartvueapiclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ImageView;

import com.mellator.smartvueapiclient.view.customviews.TextureVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraState;
import standin.DeviceShell;
import standin.Stands;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The camera detail screen against the camera cloud stand-in, signed on as the program does. */
@RunWith(RobolectricTestRunner.class)
public class CameraDetailTest {

    private static final String DRIVEWAY = "00A0C9140C11";

    private Stands stands;
    private DeviceShell.Phone phone;
    /**
     * Milliseconds since the epoch, set once per test in setUp and reused by the date-picker test.
     */
    private long sixYesterday;

    @Before
    public void setUp() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        // recorded at 06:00 UTC yesterday, whatever the hour of the run
        sixYesterday = (System.currentTimeMillis() / 86400000L - 1) * 86400000L + 6 * 3600000L;
        // The archive spans an hour either side, in epoch seconds. If the current day number since
        // the epoch is 20000, sixYesterday is 19999 × 86400000 + 21600000 ms, and the recording
        // runs from 05:00 to 07:00 UTC of that day.
        stands.cameras.record(DRIVEWAY, sixYesterday / 1000 - 3600, sixYesterday / 1000 + 3600);
        phone.command("camera-login");
        // the first camera of the first NVR, with the extras HomeActivity passes
        phone.command("start com.mellator.smartvueapiclient.controller.DetailCameraActivity isNVR:bool=true currentIndex:int=0 cameraIndex:int=0");
        // Tests read the screen straight after setUp, so the live view must already be showing by
        // the end of this wait.
        phone.command("wait 2");
    }

    @After
    public void tearDown() throws Exception {
        stands.shutdown();
    }

    private long bookmarks() {
        // Counts only the driveway camera's events whose typeId is 8. The bookmark test compares
        // this count before and after, never an absolute value.
        return stands.cameras.events(DRIVEWAY).stream().filter(e -> e.typeId == 8).count();
    }

    @Test
    public void liveViewShowsLargeFrames() {
        // Frames are counted per stream, keyed by MAC plus a size suffix: this screen is checked
        // on ".LARGE", and the home grid on ".SMALL".
        assertTrue(stands.cameras.framesSent(DRIVEWAY + ".LARGE") > 0);
        assertNotNull(((ImageView) phone.find("imgLargePreview")).getDrawable());
        assertEquals("LIVE: Driveway", phone.text("lblTimelineDate"));
    }

    @Test
    public void liveViewGoesOnAfterLeavingTheScreenAndComingBack() throws Exception {
        phone.command("start com.mellator.smartvueapiclient.controller.UserSettingsActivity");
        phone.command("back");
        // The baseline is read only after half a second back on the screen, so the check covers
        // the one second that follows.
        phone.command("wait 0.5");
        int before = stands.cameras.framesSent(DRIVEWAY + ".LARGE");
        phone.command("wait 1");
        // "> before + 2" needs at least three new frames in that one second.
        assertTrue(stands.cameras.framesSent(DRIVEWAY + ".LARGE") > before + 2);
    }

    @Test
    public void previousEventPlaysTheArchiveClipAtTheChosenSpeed() throws Exception {
        phone.command("tap Previous Event");
        phone.command("wait 1");
        phone.command("tap btnSpeedUp");
        TextureVideoView video = (TextureVideoView) phone.find("videoView");
        // The position is read from the view's media player before and after a one-second wait, so
        // a paused or stalled clip fails.
        int at = video.mMediaPlayer.getCurrentPosition();
        phone.command("wait 1");
        assertTrue(video.mMediaPlayer.getCurrentPosition() > at);
        assertEquals("Playback Rate: x2.0", phone.text("lblPlaybackRate"));
        // an archive time rather than "LIVE: …"
        new SimpleDateFormat("EEEE MMMM d, yyyy h:mm:ss a").parse(phone.text("lblTimelineDate"));
    }

    @Test
    public void minusAndPlus24HoursMoveTheTimelineByADay() throws Exception {
        phone.command("tap Previous Event");
        phone.command("wait 1");
        String today = phone.text("lblTimelineDate");
        phone.command("tap btnMinus24H");
        phone.command("wait 1");
        String yesterday = phone.text("lblTimelineDate");
        // split(" ")[0] is the weekday word of the "EEEE MMMM d, yyyy h:mm:ss a" label, such as
        // "Tuesday". Going back a day must change it, and going forward a day must bring it back.
        assertNotEquals(today.split(" ")[0], yesterday.split(" ")[0]);
        phone.command("tap btnPlus24H");
        phone.command("wait 1");
        assertEquals(today.split(" ")[0], phone.text("lblTimelineDate").split(" ")[0]);
    }

    @Test
    public void ptzCommandsAndPresetsReachTheCamera() throws Exception {
        phone.command("tap btnPTZZoomIn");
        phone.command("wait 1");
        assertEquals("zoom_in", stands.cameras.camera(DRIVEWAY).lastPtzCommand);
        phone.command("tap btnMoreMenuCameraDetail");
        phone.command("touch PTZ Presets");
        phone.command("touch Gate");
        phone.command("wait 1");
        assertEquals("goto_absolute", stands.cameras.camera(DRIVEWAY).lastPtzCommand);
    }

    @Test
    public void pushToTalkSendsTheMicrophoneALawEncoded() throws Exception {
        phone.command("microphone");
        phone.command("press btnRecordAudio");
        phone.command("wait 1");
        phone.command("release btnRecordAudio");
        phone.command("wait 1");
        // one A-law byte per 16-bit sample at 8 kHz: about 8000 bytes for the second held
        long bytes = stands.cameras.receivedAudioBytes(DRIVEWAY);
        // The bounds are half and double the expected 8000 bytes, which leaves room for timing
        // around the press and release.
        assertTrue("bytes " + bytes, bytes > 4000 && bytes < 16000);
    }

    @Test
    public void bookmarksAreCreatedFoundAndDeleted() throws Exception {
        // The check is made relative to this baseline, so it does not depend on how many such
        // events exist at the start.
        long before = bookmarks();
        phone.command("tap btnMoreMenuCameraDetail");
        phone.command("touch Create a bookmark");
        phone.command("type editTextCreateBookmark Parcel");
        phone.command("tap btnSaveBookmark");
        phone.command("wait 1");
        assertEquals(before + 1, bookmarks());
        phone.command("tap btnMoreMenuCameraDetail");
        phone.command("touch Search bookmarks");
        assertEquals("Parcel", phone.text("lblSearchBookmarkName"));
        phone.command("tap btnRemoveBookmark");
        phone.command("tap Yes");
        phone.command("wait 1");
        assertEquals(before, bookmarks());
    }

    @Test
    public void timeJumpViewSetsTheStep() throws Exception {
        phone.command("tap btnMoreMenuCameraDetail");
        phone.command("touch Adjust time jump");
        phone.command("touch 1 hour");
        assertEquals("1h", phone.text("lblAddTime"));
    }

    @Test
    public void savingAClipOnceAllowedCopiesItToTheGallery() throws Exception {
        phone.command("tap Previous Event");
        phone.command("wait 1");
        // The first round meets the permission prompt that "allow" answers; only the repeated
        // round is expected to save. The single file asserted below shows that the first round
        // left nothing in Movies.
        for (String step : new String[] {"tap btnMoreMenuCameraDetail", "touch Save video to gallery", "tap btn30Sec", "allow",
                "tap btnMoreMenuCameraDetail", "touch Save video to gallery", "tap btn30Sec", "wait 2"}) {
            phone.command(step);
        }
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).listFiles();
        assertEquals(1, saved.length);
        assertEquals("Video saved as\n" + saved[0].getName(), phone.text("lblArchiveTimeout"));
        // the clip's bytes, as the camera cloud served them to the app
        assertTrue(saved[0].length() > 0);
        // The gallery copy must match, byte for byte, the file of the same name in the screen's
        // internal files directory.
        assertArrayEquals(Files.readAllBytes(new File(phone.top().getFilesDir(), saved[0].getName()).toPath()),
                Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void choosingADateAndTimeOpensTheArchiveThere() throws Exception {
        // in the first half of a day, so the timeline adds the day before it to the left; in the
        // NVR's time as the picker is read
        SimpleDateFormat nvr = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        nvr.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        // chosen[0] is "yyyy-MM-dd" and chosen[1] is "HH:mm" in Chicago time. 06:00 UTC becomes
        // 00:00 there under UTC−6 and 01:00 under UTC−5.
        String[] chosen = nvr.format(new Date(sixYesterday)).split(" ");
        phone.command("tap btnMoreMenuCameraDetail");
        phone.command("touch Choose archive date");
        phone.command("pick datePicker " + chosen[0]);
        phone.command("tap OK");
        phone.command("pick timePicker " + chosen[1]);
        phone.command("tap OK");
        phone.command("wait 2");
        // there, to within the timeline's scroll step
        SimpleDateFormat label = new SimpleDateFormat("EEEE MMMM d, yyyy h:mm:ss a");
        label.setTimeZone(nvr.getTimeZone());
        // The label carries seconds but the pick only minutes, so the gap in milliseconds must
        // fall between 0 and 59999. For example, choosing 00:00 and landing at 00:00:42 gives
        // 42000.
        long after = label.parse(phone.text("lblTimelineDate")).getTime() - nvr.parse(chosen[0] + " " + chosen[1]).getTime();
        assertTrue("" + after, after >= 0 && after < 60000);
    }

    @Test
    public void choosingAnotherCameraShowsItLive() throws Exception {
        phone.command("tap btnCameraName");
        phone.command("touch Garage");
        phone.command("wait 1");
        assertEquals("LIVE: Garage", phone.text("lblTimelineDate"));
        assertTrue(stands.cameras.framesSent("00A0C9140C12.LARGE") > 0);
    }
}
