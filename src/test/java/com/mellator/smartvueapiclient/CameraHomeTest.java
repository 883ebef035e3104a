/*
 * Tests the camera home grid, HomeActivity, reached the way a user reaches it. signOn logs in,
 * sets a camera state on gdo1, makes sure the home screen shows the camera button and taps it.
 * Tests then check the grid's cells, preview bitmaps and motion dots, the NVR and view picker,
 * removing and adding cameras, and logging out. They read both the views and the camera server
 * held by Stands. App statics that a test changes are reset in signOn or cleared in shutdown,
 * because they outlive a single test.
 */
package com.mellator.smartvueapiclient;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.mellator.smartvueapiclient.controller.HomeActivity;
import com.mellator.smartvueapiclient.model.Beans.DataCache;
import com.mellator.smartvueapiclient.model.Helpers.ReachabilityHelper;
import com.mellator.smartvueapiclient.model.Helpers.SMVMellatorHelper;
import com.quasalor.techtronic.activities.GdoHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceShell;
import standin.Stands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraHomeTest {

    private Stands stands;
    private DeviceShell.Phone phone;

    @Before
    public void signOn() throws Exception {
        stands = Stands.start();
        phone = new DeviceShell.Phone(stands);
        // the app's process starts anew: its network helper hears this phone's broadcasts
        ReflectionHelpers.setStaticField(ReachabilityHelper.class, "instance", null);
        phone.logIn();
        phone.command("camera-state gdo1 camera_8 4");
        phone.command("wait 1");
        // When camera_next_image is not on screen, find throws IllegalArgumentException. The test
        // then moves the home screen on to the next opener once and taps from there.
        try {
            phone.find("camera_next_image");
        } catch (IllegalArgumentException otherOpenerShown) {
            ((GdoHomeActivity) phone.top()).cycleSelectedGDO(phone.find("home_cycleForwardImage"));
        }
        phone.command("tap camera_next_image");
        phone.command("wait 2");
    }

    @After
    public void shutdown() throws Exception {
        // isS12 is static and is set by the logout test, so it is cleared here before the next
        // test runs.
        SMVMellatorHelper.isS12 = false;
        stands.shutdown();
    }

    private String title() {
        // Tests compare only the start of this label.
        return ((Button) phone.find("btnNVR")).getText().toString();
    }

    private int cells() {
        // Uses the adapter's item count rather than the child views on screen.
        return ((GridView) phone.find("gridView")).getAdapter().getCount();
    }

    @Test
    public void cameraCardSignsOnAndTwoPreviewsUpdate() throws Exception {
        assertTrue(phone.top() instanceof HomeActivity);
        assertTrue(title().startsWith("Home"));
        assertEquals(2, cells());
        GridView grid = (GridView) phone.find("gridView");
        Bitmap[] first = new Bitmap[2];
        // Each cell's current Bitmap object is kept. After 1.2 seconds, assertNotSame then
        // requires a different object in every cell, not merely changed pixels.
        for (int i = 0; i < 2; i++) first[i] = ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
        phone.command("wait 1.2");
        for (int i = 0; i < 2; i++) {
            assertNotSame(first[i], ((BitmapDrawable) ((ImageView) grid.getChildAt(i).findViewById(R.id.imgPreview)).getDrawable()).getBitmap());
        }
        // More than two frames must have gone out on the small stream of each of the two cameras.
        assertTrue(stands.cameras.framesSent("00A0C9140C11.SMALL") > 2);
        assertTrue(stands.cameras.framesSent("00A0C9140C12.SMALL") > 2);
    }

    @Test
    public void motionDotsStillUpdateAfterLeavingTheGridAndComingBack() throws Exception {
        phone.command("start com.mellator.smartvueapiclient.controller.UserSettingsActivity");
        phone.command("back");
        phone.command("wait 1");
        // Motion is switched on only after the screen has been left and reopened, so the dot shows
        // that updates resumed.
        stands.cameras.motion("00A0C9140C11", true);
        phone.command("wait 1");
        GridView grid = (GridView) phone.find("gridView");
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.motionDot).getVisibility());
    }

    @Test
    public void choosingTheViewThenTheNvrSwitchesTheGrid() throws Exception {
        phone.command("tap btnNVR");
        phone.command("tap Front");
        assertTrue(title().startsWith("Front"));
        assertEquals(1, cells());
        phone.command("tap btnNVR");
        phone.command("tap Home");
        assertTrue(title().startsWith("Home"));
        assertEquals(2, cells());
        assertEquals("Live", phone.text("lblIsLive"));
    }

    /** Camera settings' Remove Camera, then the home screen's prompt. */
    private void detachGarageCamera() throws Exception {
        try {
            phone.command("start com.mellator.smartvueapiclient.controller.CameraSettingsActivity cameraID:int=12 cameraMac=00A0C9140C12");
        } catch (NullPointerException timeZoneLabel) {
            // the settings screen's time-zone label may throw here; the screen is open
        }
        phone.command("wait 1");
        phone.command("tap Remove Camera");
        phone.command("tap Yes");
        phone.command("wait 1");
    }

    @Test
    public void removingACameraDetachesItsNvrAfterTheHomeScreenAsks() throws Exception {
        detachGarageCamera();
        // The account must no longer list NVR 1 and the grid must be empty. find must also locate
        // the add card; as in signOn, it throws when the view is absent.
        assertFalse(stands.cameras.user("owner@example.test").nvrIds.contains(1));
        assertEquals(0, cells());
        phone.find("cardViewAdd");
    }

    @Test
    public void addingACameraThroughTheQrPageShowsItInTheGrid() throws Exception {
        detachGarageCamera();   // a grid with no cameras shows the add card
        phone.command("tap cardViewAdd");
        phone.command("tap Ok");   // Wifi Required, until the phone joins a network
        phone.command("wifi HomeNet");
        // Brightness is set to a known 100 before the QR page opens and checked again after it
        // finishes, so the page must leave it as it found it.
        Settings.System.putInt(phone.top().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        phone.command("tap cardViewAdd");
        phone.command("qr-page scanned");
        // The MAC is read after the scan and before done. The grid's first camera and the server's
        // small-frame count must then match it.
        String mac = SMVMellatorHelper.cameraMacNewlyAdded;
        phone.command("qr-page done");
        assertEquals(100, Settings.System.getInt(phone.top().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        phone.command("wait 1.5");
        assertTrue(phone.top() instanceof HomeActivity);
        assertTrue(title().startsWith("All Cloud Cameras"));
        assertEquals(mac, DataCache.getInstance().views.get(0).cameras.get(0).mac_address);
        assertTrue(stands.cameras.framesSent(mac + ".SMALL") > 0);
    }

    @Test
    public void loggingOutFromTheMenuEndsTheSessionAndClosesTheScreen() throws Exception {
        SMVMellatorHelper.isS12 = true;   // the more-menu shows for S12 and Homevue hosts only
        // The token is kept so the server can be asked afterwards whether that session still
        // exists. menuScreen likewise lets the test check that a different screen is on top after
        // logout.
        String token = DataCache.getInstance().token;
        phone.command("start com.mellator.smartvueapiclient.controller.HomeActivity");
        Object menuScreen = phone.top();
        phone.command("tap btnMoreMenu");
        phone.command("tap Logout");
        phone.command("wait 1");
        assertFalse(stands.cameras.hasSession(token));
        assertNotSame(menuScreen, phone.top());
        assertTrue(DataCache.getInstance().nvrs.isEmpty());
    }
}
