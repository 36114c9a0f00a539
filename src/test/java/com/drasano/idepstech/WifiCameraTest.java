/*
 * Runs CameraWifiActivity against a WifiCameraStandIn whose stream is served on 127.0.0.1. The
 * phone joins its network through WifiNetworkStandIn and then the screen opens. Each test drives
 * the camera's heartbeat, detach, key and resolution events, or the screen's buttons, and polls
 * the JfGLSurfaceView and WifiDeviceConfig for the result. WifiDeviceConfig, GlobalState and the
 * listener registries are static, so every test depends on setup resetting the network. Teardown
 * takes the screen down in lifecycle order, then leaves the network and stops the camera.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.opengl.JfGLSurfaceView;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import standin.WifiCameraStandIn;
import standin.WifiNetworkStandIn;

/** Detection, preview, device events and camera controls with the generic Wi-Fi camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
    /**
     * Every test must set this, because the teardown stops it without a null check.
     */
    private WifiCameraStandIn cam;
    private ActivityController<CameraWifiActivity> screen;

    @Before
    public void setUp() throws Exception {
        WifiTests.freshNetwork();
    }

    @After
    public void tearDown() throws Exception {
        // Pause and stop run before destroy, so the screen gets the same lifecycle calls it gets
        // when the user leaves it.
        if (screen != null) screen.pause().stop().destroy();
        WifiNetworkStandIn.leave();
        cam.stop();
    }

    /** The phone joins the camera's network, then the camera screen opens. */
    private CameraWifiActivity connect(String model, boolean dual, String... resolutions) throws Exception {
        // The camera is joined before the screen is built, so the screen starts with a device
        // already connected.
        cam = WifiTests.joinCamera(model, dual, resolutions);
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        return screen.get();
    }

    @Test
    public void detectionClosesAndReopensNotConnectedDialog() throws Exception {
        // Started but not joined, so the screen opens with no device and shows the not-connected
        // OkDialog.
        cam = new WifiCameraStandIn("WF060Three", false, "1280x720");
        cam.start();
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        Dialog notConnected = ShadowDialog.getLatestDialog();
        assertTrue(notConnected instanceof OkDialog && notConnected.isShowing());

        // join returns true only once the generic gateway's device info has been read, which
        // isGetDeviceInfo confirms; this gateway is not flagged as a MoLink.
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.GENERIC_GATEWAY));
        assertFalse(GlobalState.isMoLinkDevice);
        assertTrue(WifiDeviceConfig.get().isGetDeviceInfo);
        waitFor("dialog closes", () -> !notConnected.isShowing());

        // Leaving clears both flags, and the same dialog instance must show again, not a new one.
        WifiNetworkStandIn.leave();
        assertFalse(GlobalState.isWifiDeviceConnected);
        assertFalse(WifiDeviceConfig.get().isGetDeviceInfo);
        waitFor("dialog shows again", notConnected::isShowing);
    }

    @Test
    public void mjpegFramesReachViewAtCameraResolution() throws Exception {
        JfGLSurfaceView view = connect("WF060Three", false, "1280x720", "640x480").findViewById(R.id.wifi_camera_view);
        // The stream URL is built from the camera's own port.
        assertEquals("http://127.0.0.1:" + cam.port() + "/stream", WifiDeviceConfig.get().streamUrl);
        waitFor("1280x720 frames", () -> view.getFrameWidth() == 1280 && view.getFrameHeight() == 720);
    }

    @Test
    public void playbackStartsAgainAfterAFailedStart() throws Exception {
        cam = WifiTests.joinCamera("WF060Three", false, "1280x720");
        String url = WifiDeviceConfig.get().streamUrl;
        // An unusable URL makes the first start fail; the proxy listener counts start requests, so
        // the test knows the failure has happened before it restores the URL.
        WifiDeviceConfig.get().streamUrl = "no url";
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        AtomicInteger starts = new AtomicInteger();
        GlobalListener.setPreviewListener((GlobalListener.OnPreviewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GlobalListener.OnPreviewListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onStartRequestPreview")) starts.incrementAndGet();
                    return null;
                }));
        waitFor("start with the bad url", () -> starts.get() > 0);
        // Gives the failed start time to finish, so frames seen after restoring the URL can only
        // come from a later start.
        Thread.sleep(200);
        WifiDeviceConfig.get().streamUrl = url;
        JfGLSurfaceView view = screen.get().findViewById(R.id.wifi_camera_view);
        waitFor("frames after the failed start", () -> view.getFrameWidth() == 1280);
    }

    @Test
    public void deviceEventsReachScreen() throws Exception {
        CameraWifiActivity a = connect("WF060Three", false, "1280x720", "640x480");
        JfGLSurfaceView view = a.findViewById(R.id.wifi_camera_view);
        View lowPower = a.findViewById(R.id.img_low_power);
        // One event listener means the screen has opened the camera's event stream, which
        // heartbeats need in order to reach the screen.
        waitFor("event stream open", () -> cam.eventListeners() == 1);
        waitFor("previewing", () -> view.getFrameWidth() == 1280);

        // The low-power state travels with the next heartbeat, and the icon must both appear and
        // animate.
        cam.lowPower = true;
        cam.heartbeat();
        waitFor("low-power icon blinks", () -> lowPower.getVisibility() == View.VISIBLE && lowPower.getAnimation() != null);
        cam.lowPower = false;
        cam.heartbeat();
        waitFor("low-power icon gone", () -> lowPower.getVisibility() == View.GONE);

        AtomicInteger detached = new AtomicInteger();
        WifiDeviceConfig.get().addCallback((OnWifiResponseListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{OnWifiResponseListener.class}, (p, m, args) -> {
                    if (m.getName().equals("onNotifyCameraDetached")) detached.incrementAndGet();
                    // equals is answered by identity and hashCode by a constant, so the callback
                    // compares like an ordinary object; every other method returns null.
                    return m.getName().equals("equals") ? (Object) (p == args[0]) : m.getName().equals("hashCode") ? 1 : null;
                }));
        cam.detach();
        // Both detach events must reach the callbacks, yet only one toast may show, as the count
        // of 1 below checks.
        cam.detach();
        waitFor("both detach events", () -> detached.get() == 2);
        // Frames already posted may still land; the playback loop must not open the stream again.
        int streams = cam.streamRequests;
        // 1.2 s without a new stream request shows that the playback loop stopped after the
        // detach.
        Thread.sleep(1200);
        assertEquals(streams, cam.streamRequests);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.txt_camera_out), ShadowToast.getTextOfLatestToast());
        // An attach followed by a heartbeat must restart the preview with a fresh stream request.
        cam.attach();
        cam.heartbeat();
        waitFor("preview restarted", () -> cam.streamRequests > streams && view.getFrameWidth() == 1280);

        cam.pressKey("scaleBig");
        waitFor("zoomed in", () -> view.getScale() >= 1.4f);
        float zoomed = view.getScale();
        cam.pressKey("scaleSmall");
        // scaleSmall must lower the scale by 0.4 from whatever value scaleBig reached.
        waitFor("zoomed out", () -> Math.abs(view.getScale() - (zoomed - 0.4f)) < 0.01);

        cam.changeResolution("640x480");
        waitFor("640x480 frames", () -> view.getFrameWidth() == 640 && view.getFrameHeight() == 480);
        assertEquals("640x480", WifiDeviceConfig.get().curWifiResolution);

        View flash = a.findViewById(R.id.view_bg_take_photo);
        View shutter = a.findViewById(R.id.btn_take_picture);
        // Compared by reference: a photo counts as taken once picturePath holds a different string
        // object.
        String before = FileManager.picturePath;
        cam.pressKey("photo");
        waitFor("photo taken from a frame", () -> flash.getVisibility() == View.VISIBLE && FileManager.picturePath != before);
        // The shutter's alpha returning to 1 marks the save as finished; the toast count still at
        // 1 shows no failure toast followed the detach toast.
        waitFor("photo saved", () -> shutter.getAlpha() == 1f);
        assertEquals("no failure toast", 1, ShadowToast.shownToastCount());
        cam.pressKey("record");
        waitFor("recording", () -> PreviewManager.getInstance().isRecord());
    }

    @Test
    public void cameraControls() throws Exception {
        // WMS010 is created with dual set to true, which the switch-camera step at the end relies
        // on.
        CameraWifiActivity a = connect("WMS010", true, "1280x720", "640x480");
        JfGLSurfaceView view = a.findViewById(R.id.wifi_camera_view);
        waitFor("previewing", () -> view.getFrameWidth() == 1280);

        a.findViewById(R.id.btn_exposure_add).performClick();
        // Each exposure button sends one step to the camera, and restore returns it to 0.
        waitFor("exposure +1", () -> cam.exposure == 1);
        a.findViewById(R.id.btn_exposure_add).performClick();
        waitFor("exposure +2", () -> cam.exposure == 2);
        a.findViewById(R.id.btn_exposure_reduce).performClick();
        waitFor("exposure -1", () -> cam.exposure == 1);
        a.findViewById(R.id.btn_exposure_restore).performClick();
        waitFor("exposure restored", () -> cam.exposure == 0);

        View bench = a.findViewById(R.id.img_bench_line);
        int shown = bench.getVisibility();
        a.findViewById(R.id.btn_focus).performClick();
        // The focus button toggles the bench line, so two clicks bring it back to its starting
        // visibility.
        assertEquals(shown == View.VISIBLE ? View.GONE : View.VISIBLE, bench.getVisibility());
        a.findViewById(R.id.btn_focus).performClick();
        assertEquals(shown, bench.getVisibility());

        a.findViewById(R.id.btn_rotate).performClick();
        // The angle is read after the first click, so the check does not depend on the starting
        // angle; each click adds 90 modulo 360, so 270 becomes 0.
        int degrees = view.getRotate();
        a.findViewById(R.id.btn_rotate).performClick();
        assertEquals((degrees + 90) % 360, view.getRotate());

        // A pinch from 100 to 150 must raise the scale to at least 1.5, and the reverse pinch must
        // lower it by 0.33.
        WifiTests.pinch(view, 100, 150);
        float zoomed = view.getScale();
        assertTrue(zoomed >= 1.5f);
        WifiTests.pinch(view, 150, 100);
        assertEquals(zoomed - 0.33f, view.getScale(), 0.01f);

        View controls = a.findViewById(R.id.layout_ctrl);
        View bottom = a.findViewById(R.id.layout_bottom);
        View switchCamera = a.findViewById(R.id.btn_switch_camera);
        assertTrue(controls.getVisibility() == View.VISIBLE && bottom.getVisibility() == View.VISIBLE && switchCamera.getVisibility() == View.VISIBLE);
        // A tap on the view hides both control bars and the switch button together; a second tap
        // shows them again.
        WifiTests.tap(view);
        assertTrue(controls.getVisibility() == View.GONE && bottom.getVisibility() == View.GONE && switchCamera.getVisibility() == View.GONE);
        WifiTests.tap(view);
        assertTrue(controls.getVisibility() == View.VISIBLE && bottom.getVisibility() == View.VISIBLE && switchCamera.getVisibility() == View.VISIBLE);

        switchCamera.performClick();
        // Switching lens must make both the camera and the config report 640x480, and frames at
        // that width must follow.
        waitFor("next lens", () -> "640x480".equals(cam.resolution) && "640x480".equals(WifiDeviceConfig.get().curWifiResolution));
        waitFor("its frames", () -> view.getFrameWidth() == 640);
    }
}
