/*
 * Runs CameraWifiActivity and MoLinkSettingActivity against a MoLinkStandIn camera reached by
 * joining MOLINK_GATEWAY. The camera's first list holds the real "W*H" sizes and its second list
 * holds the sizes shown for them, index by index. Preview, key presses and settings commands go
 * through the app to the camera, and the tests watch the view, MoLinkWifiDeviceConfig, toasts and
 * the camera's own fields. Results come from background polling, so each check waits with waitFor
 * or press.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.opengl.JfGLSurfaceView;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.MoLinkStandIn;
import standin.WifiNetworkStandIn;

/** The MoLink preview and settings with the MoLink camera stand-in; its "W*H" sizes and the fake sizes shown for them. */
@RunWith(RobolectricTestRunner.class)
public class MoLinkTest {
    /**
     * Set to null when a test stops the camera itself, so tearDown does not stop it twice.
     */
    private MoLinkStandIn cam;
    /**
     * tearDown closes this screen unconditionally, so every test must build one.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        WifiTests.freshNetwork();
        cam = new MoLinkStandIn(true, Arrays.asList("640*480", "1280*720"), Arrays.asList("1280*960", "1920*1080"));
        cam.start();
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.MOLINK_GATEWAY));
        // Joining the gateway alone makes the app treat the device as MoLink and remember it as
        // the last one.
        assertTrue(GlobalState.isMoLinkDevice && SPHelper.getInstance().isLastMoLinkDevice());
    }

    @After
    public void tearDown() throws Exception {
        screen.pause().stop().destroy();
        WifiNetworkStandIn.leave();
        if (cam != null) cam.stop();
    }

    @Test
    public void previewKeysAndSwitch() throws Exception {
        screen = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        Activity a = screen.get();
        JfGLSurfaceView view = a.findViewById(R.id.wifi_camera_view);
        // The preview runs at the first real size, 640x480, while the config reports the shown
        // size 1280*960.
        waitFor("640x480 frames", () -> view.getFrameWidth() == 640 && view.getFrameHeight() == 480);
        assertTrue(cam.previewing);
        assertEquals("fake size of the stream", 1280 * 960, MoLinkWifiDeviceConfig.get().streamWidth * MoLinkWifiDeviceConfig.get().streamHeight);
        View switchCamera = a.findViewById(R.id.btn_switch_camera);
        waitFor("dual camera shows switch", () -> switchCamera.getVisibility() == View.VISIBLE);

        // The camera's "zoomOut" key raises the view's scale to at least 1.4, and "zoomIn" then
        // lowers it by 0.4.
        cam.pressKey("zoomOut");
        waitFor("zoomed in", () -> view.getScale() >= 1.4f);
        float zoomed = view.getScale();
        cam.pressKey("zoomIn");
        waitFor("zoomed out", () -> Math.abs(view.getScale() - (zoomed - 0.4f)) < 0.01);

        String before = FileManager.picturePath;
        cam.pressKey("photo");
        // picturePath is compared by reference, so any new path counts; the button alpha returning
        // to 1 marks the capture as finished.
        waitFor("photo taken", () -> a.findViewById(R.id.view_bg_take_photo).getVisibility() == View.VISIBLE
                && FileManager.picturePath != before && a.findViewById(R.id.btn_take_picture).getAlpha() == 1f);
        cam.pressKey("video");
        waitFor("recording", () -> PreviewManager.getInstance().isRecord());

        // Switching moves the camera to its second size: frames become 1280x720, and the reported
        // stream width becomes the matching shown size, 1920.
        switchCamera.performClick();
        waitFor("next resolution", () -> cam.current == 1 && view.getFrameWidth() == 1280 && view.getFrameHeight() == 720);
        assertEquals(1920, MoLinkWifiDeviceConfig.get().streamWidth);
    }

    @Test
    public void settingsChecksAndSetsDevice() throws Exception {
        waitFor("device config polled", () -> MoLinkWifiDeviceConfig.get().fakeResolutions != null);
        screen = Robolectric.buildActivity(MoLinkSettingActivity.class).setup();
        Activity a = screen.get();
        EditText name = a.findViewById(R.id.edt_Change_Name);
        EditText password = a.findViewById(R.id.edt_Change_Password);

        // An empty name is rejected with its own toast before anything is sent.
        press(a, R.id.btn_Change_Name, R.string.str_set_namenull);
        name.setText("A");
        press(a, R.id.btn_Change_Name, R.string.str_set_setok);
        assertEquals("A", cam.wifiName);
        password.setText("1234567");
        // A password of seven characters is rejected, and the camera keeps its earlier one.
        press(a, R.id.btn_Change_Password, R.string.str_set_lessthaneight);
        assertEquals("12345678", cam.password);
        password.setText("abcdefgh");
        press(a, R.id.btn_Change_Password, R.string.str_set_setok);
        assertEquals("abcdefgh", cam.password);

        a.findViewById(R.id.tv_current_resolution).performClick();
        // Picks the second shown size; the label shows its name while the camera is sent index 1.
        WifiTests.pick(1);
        assertEquals("1920*1080", ((TextView) a.findViewById(R.id.tv_current_resolution)).getText().toString());
        press(a, R.id.btn_set_resolution, R.string.str_set_setok);
        assertEquals("the real size behind the name", 1, cam.current);

        // Clearing leaves the camera with an empty password.
        press(a, R.id.btn_clear_password, R.string.str_set_setok);
        assertEquals("", cam.password);
        press(a, R.id.btn_reboot_wifi, R.string.str_set_setok);
        assertEquals(1, cam.reboots);
        cam.stop();
        cam = null;
        // With the camera stopped, the reboot command fails and raises the fail toast; cam is
        // already null for tearDown.
        press(a, R.id.btn_reboot_wifi, R.string.str_set_setfail);
    }

    @Test
    public void noResolutionListOpensNoPicker() throws Exception {
        // Waits for the first poll so the null lists seen later can only come from the camera
        // started without lists.
        waitFor("device config polled", () -> MoLinkWifiDeviceConfig.get().fakeResolutions != null);
        cam.stop();
        cam = new MoLinkStandIn(false, null, null);
        cam.start();
        waitFor("no lists polled", () -> MoLinkWifiDeviceConfig.get().fakeResolutions == null
                && MoLinkWifiDeviceConfig.get().resolutions == null);
        screen = Robolectric.buildActivity(MoLinkSettingActivity.class).setup();
        screen.get().findViewById(R.id.tv_current_resolution).performClick();
        // Gives a picker opened off the main thread time to appear before the looper is idled and
        // the check made.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void press(Activity a, int button, int toast) throws InterruptedException {
        // The count is read before the click, so a matching toast shown earlier cannot satisfy the
        // wait.
        int shown = ShadowToast.shownToastCount();
        a.findViewById(button).performClick();
        waitFor(a.getString(toast), () -> ShadowToast.shownToastCount() > shown
                && a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }
}
