package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torrelin.baselib.config.GlobalState;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Stands in for the phone's Wi-Fi: Robolectric's WifiManager and ConnectivityManager report a
 * joined camera network (its DHCP gateway) or none, the connectivity broadcast is sent and the
 * app's Wi-Fi network request is answered, as the phone does. Call leave() before the app first
 * checks the network, so that WifiManager has DHCP info at all.
 */
public class WifiNetworkStandIn {
    public static final String GENERIC_GATEWAY = "192.168.52.1";
    public static final String MOLINK_GATEWAY = "192.168.10.1";

    /**
     * Joins the network of the camera at that gateway; returns once the app counts the device as
     * connected, or false after 5 s.
     */
    public static boolean join(String gateway) throws Exception {
        // Never let the app fall back to the real gateway address.
        if (System.getProperty("wifi.device.host") == null) System.setProperty("wifi.device.host", "127.0.0.1:1");
        Application app = RuntimeEnvironment.getApplication();
        set(gateway, gateway.substring(0, gateway.lastIndexOf('.')) + ".100",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Network wifi = ShadowNetwork.newInstance(100);
        // Every registered callback gets onAvailable with the same Network of fixed id 100,
        // whatever request it was registered with, whereas Android passes a network only to
        // callbacks whose request it satisfies.
        for (ConnectivityManager.NetworkCallback cb : new ArrayList<>(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks())) {
            cb.onAvailable(wifi);
        }
        long end = System.currentTimeMillis() + 5000;
        while (!GlobalState.isWifiDeviceConnected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return GlobalState.isWifiDeviceConnected;
    }

    /**
     * Wi-Fi on but on no network, as after the camera's network is lost.
     */
    public static void leave() throws Exception {
        set("0.0.0.0", "0.0.0.0", null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(String gateway, String phone, NetworkInfo active) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = app.getSystemService(WifiManager.class);
        shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = ip(gateway);
        dhcp.serverAddress = dhcp.gateway;
        dhcp.ipAddress = ip(phone);
        shadowOf(wm).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(phone));
        shadowOf(wm).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
    }

    /**
     * An address as DhcpInfo holds it: the first byte lowest.
     */
    private static int ip(String address) {
        String[] p = address.split("\\.");
        int ip = 0;
        for (int i = 3; i >= 0; i--) ip = ip << 8 | Integer.parseInt(p[i]);
        return ip;
    }
}
