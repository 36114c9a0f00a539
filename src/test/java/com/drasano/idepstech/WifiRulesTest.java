/*
 * Checks the rules behind Wi-Fi detection: which DHCP gateway addresses NetworkStateReceiver
 * treats as a camera and which of those set GlobalState.isMoLinkDevice. It also checks that a
 * generic device counts as joined only once it answers. Finally, it checks that PreviewManager
 * records a MoLink's stream size from the frames it receives.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.WifiNetworkStandIn;

/** The rules under Wi-Fi detection and preview: which gateway is a camera and which a MoLink, and a MoLink's stream size. */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {

    @Before
    public void setUp() throws Exception {
        WifiTests.freshNetwork();
    }

    @Test
    public void gatewayPrefixMarksDeviceAndMoLink() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[][] cases = {{"192.168.52.1", "true", "false"}, {"192.168.10.254", "true", "true"}, {"192.168.1.1", "false", "false"}};
        for (String[] c : cases) {
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.gateway = ip(c[0]);
            shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), NetworkStateReceiver.getInstance().isConnectDeviceIp(app));
            // The flag is read after isConnectDeviceIp, which must set it on every call, including
            // back to false for the last row.
            assertEquals(c[0] + " MoLink", Boolean.parseBoolean(c[2]), GlobalState.isMoLinkDevice);
        }
    }

    @Test
    public void genericCountsOnlyOnceItAnswers() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the device-info request fails.
        System.setProperty("wifi.device.host", "127.0.0.1:1");
        assertFalse("no device info, no device", WifiNetworkStandIn.join(WifiNetworkStandIn.GENERIC_GATEWAY));
    }

    /** A MoLink without fake sizes streams under its own "W*H" (MoLinkTest has the fake ones). */
    @Test
    public void moLinkWithoutFakeSizesKeepsItsOwn() {
        // Both flags are set by hand and cleared at the end, because GlobalState is shared with
        // the other tests.
        GlobalState.isWifiDeviceConnected = GlobalState.isMoLinkDevice = true;
        MoLinkWifiDeviceConfig m = MoLinkWifiDeviceConfig.get();
        m.fakeResolutions = null;
        // A 320x240 I420 frame: 76800 bytes of Y and 19200 bytes (320*60) for each of U and V.
        PreviewManager.getInstance().onPreviewData(new byte[320 * 240], new byte[320 * 60], new byte[320 * 60], 320, 240);
        assertEquals("320*240", m.streamWidth + "*" + m.streamHeight);
        GlobalState.isWifiDeviceConnected = GlobalState.isMoLinkDevice = false;
    }

    private static int ip(String address) {
        String[] p = address.split("\\.");
        return Integer.parseInt(p[0]) | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]) << 16 | Integer.parseInt(p[3]) << 24;
    }
}
