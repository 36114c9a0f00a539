/*
 * Robolectric tests that bring up the USB or Wi-Fi camera activity, press its capture or record
 * button, then poll until FileManager's picture or video list changes and check the new file's
 * folder, format, size, pixels and the toasts shown when storage runs low. Each test keeps what it
 * started in the fields screen, device and wifiCamera, and tearDown releases only the ones that
 * are set. setUp resets the media fixtures, leaves any joined network and zeroes
 * UVCCamera.silentStarts so nothing carries over between tests. The USB tests must call usbPreview
 * before pressing buttons, because that helper is what attaches a device, grants its permission
 * and waits for previewing.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.MediaFixtures.mp4;
import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.FileManager;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Phone;
import standin.UsbCameraPlug;
import standin.WifiCameraStandIn;
import standin.WifiNetworkStandIn;

/** Photos and videos taken from the camera screens on the stand-ins' frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest {
    /**
     * The activity built by the current test; tearDown runs pause, stop and destroy on it, so a
     * test that builds a screen stores it here to have it closed.
     */
    private ActivityController<? extends BaseActivity> screen;
    /**
     * Set by usbPreview; tearDown detaches it from the application when it is not null.
     */
    private UsbDevice device;
    /**
     * Set only by the Wi-Fi test; tearDown leaves the network before stopping it.
     */
    private WifiCameraStandIn wifiCamera;

    @Before
    public void setUp() throws Exception {
        MediaFixtures.setUp();
        WifiNetworkStandIn.leave();
        UVCCamera.silentStarts = 0;
    }

    @After
    public void tearDown() throws Exception {
        if (device != null) UsbCameraPlug.detach(RuntimeEnvironment.getApplication(), device);
        if (screen != null) screen.pause().stop().destroy();
        if (wifiCamera != null) {
            WifiNetworkStandIn.leave();
            wifiCamera.stop();
        }
    }

    /**
     * Turns on the USB host feature and stores connect type 1 before the activity is built, then
     * attaches a device named "USB Camera", grants its permission, and returns only once the
     * receiver singleton reports STATE_PREVIEWING.
     */
    private CameraUsbActivity usbPreview() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        SPHelper.getInstance().setConnectType(1);
        screen = Robolectric.buildActivity(CameraUsbActivity.class).setup();
        device = UsbCameraPlug.attach(screen.get(), "USB Camera", null);
        UsbCameraPlug.answerPermission(screen.get(), device, true);
        waitFor(() -> UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING);
        return (CameraUsbActivity) screen.get();
    }

    /**
     * Counts the pictures, clicks capture and waits for the count to grow, then returns entry 0,
     * which holds the newest file because the picture list is ordered newest first; for example 0
     * pictures before and 1 after gives the new photo at index 0.
     */
    private static File newestPhoto(BaseActivity a) throws Exception {
        int before = FileManager.getInstance().getPictureList().size();
        a.findViewById(R.id.btn_take_picture).performClick();
        waitFor(() -> FileManager.getInstance().getPictureList().size() > before);
        return new File(FileManager.getInstance().getPictureList().get(0).getFilePath());
    }

    @Test
    public void photoFromUsbPreview() throws Exception {
        File usbPhoto = newestPhoto(usbPreview());
        assertEquals(FileManager.getInstance().getMEDIA_PATH(), usbPhoto.getParent());
        assertTrue(usbPhoto.getName().endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap photo = BitmapFactory.decodeFile(usbPhoto.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
        // The USB stand-in's picture: green 96 under a moving white bar narrower than w/2.
        int g = Math.min(Color.green(photo.getPixel(5, 240)), Color.green(photo.getPixel(325, 240)));
        // Accepts any green from 85 to 107 around the expected 96.
        assertTrue("green " + g, Math.abs(g - 96) < 12);

        // With free space set to 5_000_000 the next capture is refused, and the toast joins the
        // failure text and the full-memory text with a colon.
        Phone.freeSpace(5_000_000);
        screen.get().findViewById(R.id.btn_take_picture).performClick();
        // Any toast ends the wait; the assertion below then checks it is the failure message.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.get().getString(R.string.txt_take_picture_failed) + ":" + screen.get().getString(R.string.txt_full_memory),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoFromWifiPreview() throws Exception {
        // Starts from a fresh network and joins a camera asked for 800x600 frames, then waits
        // until the GL view reports frame width 800 so the photo is taken from frames of that
        // size.
        WifiTests.freshNetwork();
        wifiCamera = WifiTests.joinCamera("WF060Three", false, "800x600");
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        waitFor(() -> ((com.drasano.opengl.JfGLSurfaceView) screen.get().findViewById(R.id.wifi_camera_view)).getFrameWidth() == 800);
        // The saved photo has the same 800x600 size as the frames shown.
        Bitmap photo = BitmapFactory.decodeFile(newestPhoto(screen.get()).getPath());
        assertEquals(800, photo.getWidth());
        assertEquals(600, photo.getHeight());
    }

    @Test
    public void recordOverThreeSecondsLandsFirst() throws Exception {
        // An older video is scanned into the list first, so the list holds 1 before recording and
        // the new file has to land at index 0 ahead of it.
        mp4("old.mp4", 1_700_000_000_000L, 320, 240, 10);
        FileManager.getInstance().scanVideos();
        CameraUsbActivity a = usbPreview();
        View record = a.findViewById(R.id.btn_record);
        record.performClick();
        // Stopping after about 1 s is refused: the too-short toast appears and isRecord stays
        // true.
        waitFor(() -> PreviewManager.getInstance().getRecordTime() >= 1);
        record.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.txt_record_too_less), ShadowToast.getTextOfLatestToast());
        assertTrue(PreviewManager.getInstance().isRecord());

        waitFor(() -> PreviewManager.getInstance().getRecordTime() >= 3);
        // The elapsed time is shown as hours, minutes and seconds, so 3 s reads "00:00:03".
        assertEquals("00:00:03", ((TextView) a.findViewById(R.id.tv_record_time)).getText().toString());
        record.performClick();
        // A size of 2 means the old file plus the new recording.
        waitFor(() -> FileManager.getInstance().getVideoList().size() == 2);
        BaseFile video = FileManager.getInstance().getVideoList().get(0);
        // FileManager.videoPath names the file this recording wrote, and it sits first in the
        // list.
        assertEquals(FileManager.videoPath, video.getFilePath());
        assertEquals(640, video.getWidth());
        assertEquals(480, video.getHeight());
        // The duration is kept as a string of milliseconds; a stop just after 3 s must give a
        // value strictly between 3000 and 4500.
        long ms = Long.parseLong(video.getDuration());
        assertTrue("duration " + ms, ms > 3000 && ms < 4500);
        // The time label is hidden once recording stops.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_record_time).getVisibility());

        // Low storage stops the next recording with its error once 2 s are past.
        record.performClick();
        waitFor(() -> PreviewManager.getInstance().isRecord());
        // Lowering free space to 50_000_000 while recording ends it; the clip is still added,
        // making 3 videos, and the toast joins the two texts with no colon, unlike the photo
        // failure.
        Phone.freeSpace(50_000_000);
        waitFor(() -> !PreviewManager.getInstance().isRecord());
        waitFor(() -> FileManager.getInstance().getVideoList().size() == 3);
        assertEquals(a.getString(R.string.txt_record_video_failed) + a.getString(R.string.txt_full_memory), ShadowToast.getTextOfLatestToast());
    }
}
