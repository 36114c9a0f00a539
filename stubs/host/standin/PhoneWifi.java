package standin;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Host stand-in for the phone's Wi-Fi manager: a phone always answers getDhcpInfo (zeros when no
 * network is joined), where Robolectric answers null until a run sets it.
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {

    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        DhcpInfo info = super.getDhcpInfo();
        return info != null ? info : new DhcpInfo();
    }
}
