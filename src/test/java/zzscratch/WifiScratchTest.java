package zzscratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.drasano.idepstech.CameraWifiActivity;
import com.drasano.idepstech.wifi.MoLinkController;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.MjpegProvider;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.*;

@RunWith(RobolectricTestRunner.class)
public class WifiScratchTest {
    static boolean until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        return c.getAsBoolean();
    }

    @Test
    public void generic() throws Exception {
        WifiCameraStandIn cam = new WifiCameraStandIn("WMS010", true, "1280x720", "640x480");
        cam.start();
        WifiNetworkStandIn.leave();
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.GENERIC_GATEWAY));
        WifiDeviceConfig c = WifiDeviceConfig.get();
        System.out.println("INFO " + c.isGetDeviceInfo + " " + c.wifiSupportResolutionList + " " + c.curWifiResolution + " " + c.wifiResolutionWidth + " " + c.streamUrl + " wms=" + c.isWMS010() + " dual=" + c.isDualCamera());
        assertTrue(until(() -> cam.eventListeners() == 1));
        ActivityController<CameraWifiActivity> ac = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        CameraWifiActivity a = ac.get();
        AtomicInteger frames = new AtomicInteger();
        LocalJpegPlayer.setFpsListener(f -> frames.addAndGet(f));
        assertTrue("frames", until(() -> frames.get() > 3));
        System.out.println("FRAMES " + frames.get());
        cam.detach();
        assertTrue(until(() -> ShadowToast.getLatestToast() != null || ShadowToast.shownToastCount() > 0));
        System.out.println("DETACHED " + c.isDeviceDetached + " toasts=" + ShadowToast.shownToastCount());
        String[] ev = new String[1];
        c.addCallback(new OnWifiResponseListener() {
            public void onGetInfo(WifiDeviceConfig x) {} public void onNotifyRecord() {} public void onNotifyScaleToBig() { ev[0] = "big"; }
            public void onNotifyScaleToSmall() {} public void onNotifyTakePhoto() {} public void onNotifyChangeResolution() { ev[0] = "res"; }
            public void onNotifyLowPowerHeartbeat() { ev[0] = "low"; } public void onNotifyNormalHeartbeat() {} public void onNotifyCameraDetached() {} });
        cam.pressKey("scaleBig"); assertTrue(until(() -> "big".equals(ev[0])));
        cam.lowPower = true; cam.attach(); cam.heartbeat(); assertTrue(until(() -> "low".equals(ev[0])));
        cam.changeResolution("640x480"); assertTrue(until(() -> "res".equals(ev[0])));
        System.out.println("EVENTS ok " + c.curWifiResolution);
        cam.changeResolution("1280x720"); cam.lowPower = false;
        assertTrue(until(() -> !c.isDeviceDetached));
        boolean[] r = new boolean[1];
        c.setNextResolution(ok -> r[0] = ok);
        assertTrue(until(() -> r[0]));
        System.out.println("NEXT " + cam.resolution + " " + c.curWifiResolution + " " + c.wifiResolutionWidth);
        c.addExposure(ok -> {}); c.setChanel(6, ok -> r[0] = false);
        assertTrue(until(() -> !r[0]));
        System.out.println("EXPO " + cam.exposure + " ch " + cam.channel);
        ac.pause().stop().destroy();
        WifiNetworkStandIn.leave();
        System.out.println("LEFT " + GlobalState.isWifiDeviceConnected + " " + c.isGetDeviceInfo);
        cam.stop();
    }

    @Test
    public void molink() throws Exception {
        MoLinkStandIn cam = new MoLinkStandIn(true, Arrays.asList("640*480", "1280*720"), Arrays.asList("1280*960", "1920*1080"));
        cam.start();
        WifiNetworkStandIn.leave();
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.MOLINK_GATEWAY));
        ActivityController<CameraWifiActivity> ac = Robolectric.buildActivity(CameraWifiActivity.class).setup();
        assertTrue("config", until(() -> MoLinkWifiDeviceConfig.get().fakeResolutions != null));
        assertTrue("stream", until(() -> MoLinkWifiDeviceConfig.get().streamWidth > 0));
        System.out.println("MOLINK " + MoLinkWifiDeviceConfig.get().streamWidth + "x" + MoLinkWifiDeviceConfig.get().streamHeight + " dual " + MoLinkWifiDeviceConfig.get().isDual);
        boolean[] r = new boolean[1];
        MoLinkController.setFakeResolution("1920*1080", new MoLinkController.SetParamsListener() {
            public void onSuccess() { r[0] = true; } public void onFailed() {} });
        assertTrue(until(() -> r[0]));
        System.out.println("SETRES " + cam.current);
        String[] key = new String[1];
        MoLinkController.setKeyButtonListener(new MoLinkController.KeyButtonListener() {
            public void onKeyPhoto() { key[0] = "photo"; } public void onKeyVideo() {} public void onKeyZoomIn() { key[0] = "in"; } public void onKeyZoomOut() {}
            public void onGetConfig(MoLinkWifiDeviceConfig c) {} });
        cam.pressKey("zoomIn");
        assertTrue(until(() -> "in".equals(key[0])));
        System.out.println("KEY " + key[0]);
        ac.pause().stop().destroy();
        WifiNetworkStandIn.leave();
        cam.stop();
    }
}
