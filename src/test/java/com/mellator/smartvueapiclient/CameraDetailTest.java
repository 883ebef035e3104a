package com.mellator.smartvueapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.mellator.smartvueapiclient.controller.DetailCameraActivity;
import com.mellator.smartvueapiclient.view.customviews.TextureVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceShell;
import standin.Stands;

@RunWith(RobolectricTestRunner.class)
public class CameraDetailTest {

    private static final String DRIVEWAY = "00A0C9140C11";
    private static final String PKG = "com.mellator.smartvueapiclient.controller.";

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
    }

    /** Opens the camera as HomeActivity does for the first camera of the first NVR. */
    private void openDriveway() throws Exception {
        phone.command("start " + PKG + "DetailCameraActivity isNVR:bool=true currentIndex:int=0 cameraIndex:int=0");
        phone.command("wait 2");
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    void dbg() throws Exception {
        TextureVideoView v = (TextureVideoView) phone.find("videoView");
        Object a = phone.top();
        StringBuilder b = new StringBuilder("DBG " + text("lblTimelineDate") + " player=" + v.mMediaPlayer + " vis=" + v.getVisibility());
        for (String f : new String[]{"isLive", "isPlaying", "currentTimeLineSection", "currentEventRelativeTimeStamp", "cacheVideoObjects", "currentTimeLineViews"}) {
            java.lang.reflect.Field fl = a.getClass().getDeclaredField(f);
            fl.setAccessible(true);
            b.append(" ").append(f).append("=").append(fl.get(a));
        }
        b.append(" sv=" + phone.find("scrollViewTimeline").getWidth() + "/" + phone.find("scrollViewTimeline").getScrollX());
        System.out.println(b);
    }

    @Test
    public void liveViewShowsLargeFrames() throws Exception {
        openDriveway();
        assertTrue(stands.cameras.framesSent(DRIVEWAY + ".LARGE") > 0);
        assertNotNull(((ImageView) phone.find("imgLargePreview")).getDrawable());
        assertEquals("LIVE: Driveway", text("lblTimelineDate"));
    }

    @Test
    public void archiveClipPlaysAfterJumpingBack() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        openDriveway();
        phone.command("tap Previous Event");
        for (int i = 0; i < 6; i++) {
            phone.command("wait 1");
            dbg();
        }
        phone.command("tap btnMinus24H");
        for (int i = 0; i < 6; i++) {
            phone.command("wait 1");
            dbg();
        }
    }
}
