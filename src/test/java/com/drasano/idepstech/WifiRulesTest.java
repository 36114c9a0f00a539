package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import standin.WifiNetworkStandIn;

/** The rules under J5 to J7: which gateway is a camera and which a MoLink, and the two resolution formats. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    @Before
    public void setUp() throws Exception {
        WifiTests.freshNetwork();
    }

    @Test
    public void gatewayPrefixMarksDeviceAndMoLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[][] cases = {{"192.168.52.1", "true", "false"}, {"192.168.10.1", "true", "true"},
                {"192.168.10.254", "true", "true"}, {"192.168.1.1", "false", "false"}, {"10.0.0.1", "false", "false"}};
        for (String[] c : cases) {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = ip(c[0]);
            shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), NetworkStateReceiver.getInstance().isConnectDeviceIp(app));
            assertEquals(c[0] + " MoLink", Boolean.parseBoolean(c[2]), GlobalState.isMoLinkDevice);
        }
    }

    @Test
    public void genericCountsOnlyOnceItAnswersMoLinkAtOnce() throws Exception {
        System.setProperty("wifi.device.host", "127.0.0.1:1");
        assertFalse("no device info, no device", WifiNetworkStandIn.join(WifiNetworkStandIn.GENERIC_GATEWAY));
        WifiNetworkStandIn.leave();
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.MOLINK_GATEWAY));
        assertTrue(GlobalState.isMoLinkDevice && SPHelper.getInstance().isLastMoLinkDevice());
        WifiNetworkStandIn.leave();
        assertFalse(GlobalState.isWifiDeviceConnected || GlobalState.isMoLinkDevice);
    }

    @Test
    public void resolutionFormats() {
        WifiDeviceConfig.get().setCurWifiResolution("1920x1080");
        assertEquals(1920 * 1080, WifiDeviceConfig.get().wifiResolutionWidth * WifiDeviceConfig.get().wifiResolutionHeight);

        GlobalState.isWifiDeviceConnected = GlobalState.isMoLinkDevice = true;
        MoLinkWifiDeviceConfig m = MoLinkWifiDeviceConfig.get();
        m.resolutions = new ArrayList<>(Arrays.asList("640*480", "1280*720"));
        m.fakeResolutions = new ArrayList<>(Arrays.asList("1280*960", "1920*1080"));
        frame(1280, 720);
        assertEquals("the fake size at the same index", "1920*1080", m.streamWidth + "*" + m.streamHeight);
        m.fakeResolutions = null;
        frame(640, 480);
        assertEquals("640*480", m.streamWidth + "*" + m.streamHeight);
        GlobalState.isWifiDeviceConnected = GlobalState.isMoLinkDevice = false;
    }

    private static void frame(int w, int h) {
        PreviewManager.getInstance().onPreviewData(new byte[w * h], new byte[w * h / 4], new byte[w * h / 4], w, h);
    }

    private static int ip(String address) {
        String[] p = address.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16 | Integer.parseInt(p[3]) << 24;
    }
}
