/*
 * Exercises the USB camera path. UsbCameraPlug delivers attach, permission and detach events to
 * the application, and UsbCameraReceiver moves through its UsbState values. UsbDeviceConfig builds
 * its size list from the device's format description, and CameraUsbActivity shows the frames on a
 * JfGLSurfaceView. The receiver and UsbDeviceConfig are shared by every test, so setup resets the
 * connect type and UVCCamera.silentStarts. Teardown detaches any plugged device and waits until
 * the receiver has left previewing before destroying the screens.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.TextView;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver.UsbState;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.UsbDeviceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import standin.Phone;
import standin.UsbCameraPlug;
import standin.WifiNetworkStandIn;

/** A USB camera plugged into the phone, previewed by CameraUsbActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsbCameraTest {
    /**
     * The singleton is shared with the app code, so its state carries from one test to the next
     * unless the teardown detaches the device.
     */
    private final UsbCameraReceiver receiver = UsbCameraReceiver.getInstance();
    private ActivityController<CameraUsbActivity> screen;
    private ActivityController<MainActivity> mainScreen;
    /**
     * Set by plugCamera and by the tests that attach directly; the teardown detaches it only when
     * non-null, so a test that detaches by hand must clear it.
     */
    private UsbDevice device;

    @Before
    public void usbPhone() throws Exception {
        Phone.install();
        WifiNetworkStandIn.leave();
        // Marks the phone as a USB host before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Connect type 1 is the USB setting; connectedCameraTakesWifiScreenToUsbScreen overrides
        // it with 0 so it can start from the Wi-Fi screen.
        SPHelper.getInstance().setConnectType(1);
        // Resets the count of silent starts that watchdogReopensSilentCamera raises, so the other
        // tests get frames from the first start.
        UVCCamera.silentStarts = 0;
    }

    @After
    public void unplug() throws Exception {
        try {
            if (device != null) UsbCameraPlug.detach(app(), device);
            // Waits even when device is null, because a test may already have detached it; the
            // screens are destroyed in finally, so a failed wait still releases them.
            waitFor("detached", () -> receiver.getState() != UsbState.STATE_PREVIEWING);
        } finally {
            if (screen != null) screen.destroy();
            if (mainScreen != null) mainScreen.destroy();
        }
    }

    @Test
    public void mainScreenToUsbPreview() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainScreen.get();

        // A Qualcomm device (the phone's own modem) is no camera: no state change, no permission asked.
        UsbState before = receiver.getState();
        UsbCameraPlug.attach(app(), "Qualcomm CDMA Technologies MSM", null);
        // The fixed pause gives the receiver time to react to the broadcast; asserting at once
        // would pass even if the state changed later.
        Thread.sleep(300);
        assertEquals(before, receiver.getState());

        plugCamera("USB Camera", null);
        // Default head: MJPEG 1280x720, 640x480, 1920x1080; YUYV 640x480, 320x240.
        assertEquals("USB Camera {\"1280,720\";\"640,480\";\"1920,1080\";\"640,480\";\"320,240\";}",
                app().getSharedPreferences("baselib_config", Context.MODE_PRIVATE).getString("device_model", null));
        // Of the five default sizes, only the three type 6 sizes remain, sorted by width, so the
        // device's order 1280, 640, 1920 becomes 640, 1280, 1920.
        assertEquals("[Size(640x480, type 6), Size(1280x720, type 6), Size(1920x1080, type 6)]",
                UsbDeviceConfig.get().getSupportSizes().toString());
        // 640x480 becomes current because it is the first size in the sorted list with a width in
        // 640..1280.
        assertTrue(UsbDeviceConfig.get().getCurSize().equal(new Size(6, 640, 480)));

        // With connect type 1, the enter button must start CameraUsbActivity; the test checks the
        // recorded intent and builds the screen from it.
        main.findViewById(R.id.btn_enter_device).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraUsbActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(CameraUsbActivity.class, next).setup();
        assertFrames(640, 480);
        assertFalse("not-connected dialog closed", notConnectShowing());
    }

    @Test
    public void settingsSizeRestartsPreview() throws Exception {
        openScreen();
        plugCamera("USB Camera", null);
        assertFrames(640, 480);
        // Leaving without a pick returns no size; a pick while the current size is unknown does not crash.
        SettingActivity untouched = Robolectric.buildActivity(SettingActivity.class).setup().get();
        untouched.findViewById(R.id.btn_return).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(untouched).getResultCode());
        Size current = UsbDeviceConfig.get().getCurSize();
        // Clearing the current size sets up the unknown-size case; it is restored right after the
        // check so the preview below still has a size.
        UsbDeviceConfig.get().setCurSize(null);
        SettingActivity unknown = Robolectric.buildActivity(SettingActivity.class).setup().get();
        unknown.findViewById(R.id.tv_resolution).performClick();
        // Index 1 of the sorted list is 1280x720, and the label must show it even though no
        // current size existed.
        WifiTests.pick(1);
        assertEquals("1280x720", ((TextView) unknown.findViewById(R.id.tv_resolution)).getText().toString());
        UsbDeviceConfig.get().setCurSize(current);

        screen.get().findViewById(R.id.btn_setting).performClick();
        // The settings screen must be started for a result; a plain start would leave nothing
        // here.
        Intent forResult = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, forResult).setup().get();
        assertEquals("640x480", ((TextView) setting.findViewById(R.id.tv_resolution)).getText().toString());
        setting.findViewById(R.id.tv_resolution).performClick();
        WifiTests.pick(1);
        setting.findViewById(R.id.btn_return).performClick();
        assertTrue(setting.isFinishing());

        // Hands the settings result back to the camera screen, which must then restart the preview
        // at the size that was picked.
        shadowOf(screen.get()).receiveResult(forResult, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
        waitFor("preview at 1280x720", () -> glView().getFrameWidth() == 1280);
        assertTrue(UsbDeviceConfig.get().getCurSize().equal(new Size(6, 1280, 720)));
        assertFrames(1280, 720);
    }

    @Test
    public void yuyvCameraKeepsYuvSizesAndDecodesYuyv() throws Exception {
        openScreen();
        // No MJPEG, so the YUYV sizes stay; repeats go; no width in 640..1280 -> the first one.
        plugCamera("Endoscope", "{\"formats\":[{\"type\":4,\"size\":[\"1600x1200\",\"320x240\",\"320x240\",\"160x120\"]}]}");
        assertEquals("[Size(160x120, type 4), Size(320x240, type 4), Size(1600x1200, type 4)]",
                UsbDeviceConfig.get().getSupportSizes().toString());
        // 160x120 is the smallest size, so the preview uses the first entry of the sorted list,
        // not the first size the device reported (1600x1200).
        assertFrames(160, 120);
    }

    @Test
    public void detachStopsRecordingAndShowsNotConnected() throws Exception {
        // The storage permissions are granted and FileManager initialised before the screen opens,
        // so the record button has storage set up.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        FileManager.getInstance().init();
        openScreen();
        plugCamera("USB Camera", null);
        screen.get().findViewById(R.id.btn_record).performClick();
        waitFor("recording", () -> PreviewManager.getInstance().isRecord());

        UsbCameraPlug.detach(app(), device);
        // Cleared so the teardown does not detach the same device a second time.
        device = null;
        waitFor("not-connected dialog", this::notConnectShowing);
        // A detach must stop the recording as well as show the dialog.
        assertFalse(PreviewManager.getInstance().isRecord());
    }

    @Test
    public void watchdogReopensSilentCamera() throws Exception {
        openScreen();
        // Exactly one start will deliver no frames.
        UVCCamera.silentStarts = 1;
        device = UsbCameraPlug.attach(app(), "USB Camera", null);
        UsbCameraPlug.answerPermission(app(), device, true);
        // The counter reaching zero shows that the silent start has taken place.
        waitFor("silent start", () -> UVCCamera.silentStarts == 0);
        // At 4.9 s of main-looper time the watchdog has not yet acted, so the receiver is still
        // only connected; the next 100 ms reaches 5 s, and the camera must then reopen and deliver
        // frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(UsbState.STATE_CONNECTED, receiver.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFrames(640, 480);
    }

    @Test
    public void connectedCameraTakesWifiScreenToUsbScreen() throws Exception {
        // Starting from the Wi-Fi screen, a camera that reaches previewing must make that screen
        // start CameraUsbActivity and finish itself.
        SPHelper.getInstance().setConnectType(0);
        ActivityController<CameraWifiActivity> wifi = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        try {
            plugCamera("USB Camera", null);
            Intent next = shadowOf(wifi.get()).getNextStartedActivity();
            assertEquals(CameraUsbActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(wifi.get().isFinishing());
        } finally {
            // Destroyed here because this test does not set the screen field, so the teardown
            // would not release it.
            wifi.destroy();
        }
    }

    @Test
    public void firstSizeIsFirstWidthFrom640To1280() {
        UsbDeviceConfig config = UsbDeviceConfig.get();
        // Of 1920, 1280 and 320, only 1280 has a width in 640..1280.
        config.setSupportSizes(new ArrayList<>(Arrays.asList(new Size(6, 1920, 1080), new Size(6, 1280, 720), new Size(6, 320, 240))));
        assertEquals(1280, config.getFirstSize().width);
        // YUYV listed first, MJPEG repeating one of its sizes: each MJPEG size stays once, no YUYV.
        config.setSupportSizes(new ArrayList<>(Arrays.asList(new Size(4, 640, 480), new Size(4, 320, 240),
                new Size(6, 640, 480), new Size(6, 1280, 720))));
        assertEquals("[Size(640x480, type 6), Size(1280x720, type 6)]", config.getSupportSizes().toString());
        config.setSupportSizes(new ArrayList<>());
        // An empty list gives null rather than throwing.
        assertNull(config.getFirstSize());
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(CameraUsbActivity.class).setup();
    }

    private void plugCamera(String name, String formats) throws Exception {
        device = UsbCameraPlug.attach(app(), name, formats);
        // Permission is granted only after the receiver reports STATE_ATTACHED, so it answers a
        // request the receiver has already made; the method then waits for previewing.
        waitFor("attached", () -> receiver.getState() == UsbState.STATE_ATTACHED);
        UsbCameraPlug.answerPermission(app(), device, true);
        waitFor("previewing", () -> receiver.getState() == UsbState.STATE_PREVIEWING);
    }

    /** The GL view got I420 planes of the frame size. */
    private void assertFrames(int w, int h) throws Exception {
        // Polls because the frames arrive on other threads.
        waitFor("frames " + w + "x" + h, () -> glView().getFrameWidth() == w && glView().getFrameHeight() == h);
        assertEquals(UsbState.STATE_PREVIEWING, receiver.getState());
        // Y is full size and U and V are a quarter each; at 640x480 that is 307200 bytes for Y and
        // 76800 bytes for each of U and V.
        assertEquals(w * h, ((byte[]) ReflectionHelpers.getField(glView(), "y")).length);
        assertEquals(w * h / 4, ((byte[]) ReflectionHelpers.getField(glView(), "u")).length);
        assertEquals(w * h / 4, ((byte[]) ReflectionHelpers.getField(glView(), "v")).length);
    }

    private boolean notConnectShowing() {
        // Reads the private field by name, so renaming it in CameraUsbActivity breaks this helper;
        // null means the dialog was never created.
        Dialog dialog = ReflectionHelpers.getField(screen.get(), "noConnectDialog");
        return dialog != null && dialog.isShowing();
    }

    private JfGLSurfaceView glView() {
        // The USB screen uses the view id wifi_camera_view.
        return screen.get().findViewById(R.id.wifi_camera_view);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
