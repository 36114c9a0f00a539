/*
 * Watches connectivity and USB-detach broadcasts and decides whether the phone is joined to a
 * camera's Wi-Fi access point, keeping the answer in GlobalState.isWifiDeviceConnected. Each Wi-Fi
 * or connectivity change goes through checkNetwork to checkConnect, which matches the Wi-Fi
 * gateway against the camera subnets. On a match, setDefaultNet binds the process to a Wi-Fi
 * network and then runs onDeviceConnected; otherwise the process is unbound and onDeviceDisconnect
 * runs. Both paths act only when the shared flag actually changes, and then notify the registered
 * listeners and ClientManager through callback. The single instance holds one pending network
 * request and one 2000 ms timeout, and both are replaced on each setDefaultNet call.
 */
package com.drasano.idepstech.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.wifi.MoLinkController;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Volatile so the double-checked getInstance never hands out a partly built object.
     */
    private static volatile NetworkStateReceiver instance = null;
    /**
     * Guarded by the synchronized register and unRegister, so the receiver is registered at most
     * once. unregisterReceiver, which throws for a receiver that is not registered, is only
     * reached after a registration.
     */
    private boolean isRegister = false;
    /**
     * timeoutRunnable is posted here, so the fallback to onDeviceConnected runs on the main
     * thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write set ignores duplicates and lets callback() iterate while listeners are
     * added or removed.
     */
    private Set<onWifiCameraConnectListener> callbacks = new CopyOnWriteArraySet<>();

    private NetworkStateReceiver() {
    }

    /**
     * Lazy double-checked creation; every call returns the same receiver, which is also the object
     * register passes to the system.
     */
    public static NetworkStateReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkStateReceiver.class) {
                if (instance == null) {
                    instance = new NetworkStateReceiver();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * A second call before unRegister does nothing.
     */
    public synchronized void register(Context context) {
        if (!isRegister) {
            isRegister = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
            filter.addAction("android.net.ethernet.STATE_CHANGE");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            context.registerReceiver(instance, filter);
        }
    }

    /**
     * Calling this twice, or without an earlier register, does nothing.
     */
    public synchronized void unRegister(Context context) {
        if (isRegister) {
            isRegister = false;
            context.unregisterReceiver(instance);
        }
    }

    /**
     * The listener is stored once, but every call reports the current
     * GlobalState.isWifiDeviceConnected to it, so a caller learns the state at once even if it was
     * already registered.
     */
    public void addWifiCameraConnectListener(onWifiCameraConnectListener listener) {
        if (!callbacks.contains(listener)) {
            this.callbacks.add(listener);
        }
        listener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
    }

    /**
     * Removing a listener that is not present has no effect.
     */
    public void removeCallback(onWifiCameraConnectListener listener) {
        if (callbacks.contains(listener)) {
            this.callbacks.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        // Wi-Fi network-state and connectivity broadcasts both rerun the full check; when one
        // change delivers both broadcasts, the check runs for each.
        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            checkNetwork(context);
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            checkNetwork(context);
        }
        // USB detach is only forwarded to GlobalListener; the Wi-Fi state is not touched here.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            DDLog.e("usb 拔出");
            GlobalListener.onUsbDetach();
        }
    }

    /**
     * Ethernet, Wi-Fi, mobile and the case of no available active network all lead to
     * checkConnect. An available network of any other type leaves the state as it is, because the
     * switch has no default branch.
     */
    public void checkNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            switch (activeNetInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    DDLog.d("网线连接");
                    checkConnect(context);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    checkConnect(context);
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    DDLog.d("有网络");
                    checkConnect(context);
                    break;
            }
        } else {
            // Even without a usable network, the gateway test in checkConnect still decides
            // whether the device counts as connected.
            checkConnect(context);
        }
    }

    /**
     * Runs after the process is bound to Wi-Fi, or after the 2000 ms timeout in setDefaultNet. It
     * resets the stored connect type to 0 and persists the MoLink flag that isConnectDeviceIp has
     * just set. A MoLink device counts as connected at once; any other device is first asked for
     * its info.
     */
    private void onDeviceConnected() {
        if (SPHelper.getInstance().getConnectType() != 0) {
            SPHelper.getInstance().setConnectType(0);
        }
        SPHelper.getInstance().setMoLinkDevice(GlobalState.isMoLinkDevice);
        if (GlobalState.isMoLinkDevice) {
            // Only the false-to-true change starts key polling and notifies listeners, so repeated
            // broadcasts while connected do nothing.
            if (!GlobalState.isWifiDeviceConnected) {
                DDLog.e("设备已连接");
                GlobalState.isWifiDeviceConnected = true;
                // 开启按键轮询
                MoLinkController.startKeyButtonStateThread();
                callback();
            }
        } else {
            DDLog.e("开始请求设备信息3");
            WifiDeviceConfig.get().getDeviceInfo(new OnResponseListener() {
                @Override
                public void onResponse(Object o) {
                    DDLog.e("开始请求设备信息结果");
                    if (o instanceof Boolean) {
                        if ((boolean) o) {
                            if (!GlobalState.isWifiDeviceConnected) {
                                GlobalState.isWifiDeviceConnected = true;
                                callback();
                            }
                        } else {
                            if (GlobalState.isWifiDeviceConnected) {
                                DDLog.e("设备断开1");
                            }
                        }
                    } else {
                        if (!GlobalState.isWifiDeviceConnected) {
                            GlobalState.isWifiDeviceConnected = true;
                            callback();
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only when a connection was recorded: it clears both flags, releases the camera of both
     * device configs and notifies once, so repeated disconnect broadcasts produce a single
     * notification.
     */
    private void onDeviceDisconnect() {
        if (GlobalState.isWifiDeviceConnected) {
            DDLog.e("设备断开6");
            GlobalState.isWifiDeviceConnected = false;
            GlobalState.isMoLinkDevice = false;
            DDLog.w("断开 wifi重置null");
            WifiDeviceConfig.get().releaseCamera();
            MoLinkWifiDeviceConfig.get().releaseCamera();
            callback();
        }
    }

    /**
     * The device counts as reachable only when the gateway is on a camera subnet and no USB camera
     * is connected, so a connected USB camera forces the disconnect path. While already connected,
     * nothing is bound again.
     */
    private void checkConnect(Context context) {
        if (isConnectDeviceIp(context) && !UsbCameraReceiver.getInstance().isConnect()) {
            if (!GlobalState.isWifiDeviceConnected) {
                DDLog.w("connect to molink:" + GlobalState.isMoLinkDevice);
                setDefaultNet(context, true, new onDefaultNetworkSetListener() {
                    @Override
                    public void onDefaultNetworkSet() {
                        onDeviceConnected();
                    }
                });
            }
        } else {
            // Clears any process binding before the state is cleared, so later traffic follows the
            // system default network.
            setDefaultNet(context, false, null);
            onDeviceDisconnect();
        }
    }

    /**
     * Listeners receive the flag value at call time; ClientManager is told after all of them, on
     * connect and on disconnect alike.
     */
    private void callback() {
        for (onWifiCameraConnectListener listener : callbacks) {
            listener.onWifiConnectStateChanged(GlobalState.isWifiDeviceConnected);
        }
        ClientManager.getInstance().onNetworkChanged();
    }


    public boolean isConnectDeviceIp(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wm.getDhcpInfo();
        DDLog.w("ip address:" + intToIp(wm.getConnectionInfo().getIpAddress()));
        DDLog.w("dhcpinfo:" + dhcpInfo.toString());
        String wifiIP = intToIp(dhcpInfo.gateway);
        if (wifiIP.equals("0.0.0.0") && wm.isWifiEnabled()) {
            if (!intToIp(wm.getConnectionInfo().getIpAddress()).equals("0.0.0.0")) {
                // No gateway reported: fall back to the DHCP server address
                wifiIP = intToIp(dhcpInfo.serverAddress);
            }
        }
        DDLog.i("wifi ip:" + wifiIP);
        GlobalState.isMoLinkDevice = wifiIP.trim().contains("192.168.10");
        return wifiIP.trim().contains("192.168.52.1") || wifiIP.trim().contains("192.168.10");
    }


    /**
     * The int holds the address low byte first, so 0x0100A8C0 gives 192.168.0.1. Every shift is
     * masked with 0xFF, so a negative int still prints correctly: i >> 24 of -64 masks to 192.
     */
    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }


    /**
     * 设置WiFi为默认网络
     *
     * @param context
     */
    private void setDefaultNet(final Context context, boolean isActive, final onDefaultNetworkSetListener networkSetListener) {
        // With isActive false it cancels the pending request and timeout, unbinds the process and
        // returns without calling the listener. With isActive true it asks for a Wi-Fi transport
        // network. The first onAvailable binds the process to that network, calls the listener and
        // unregisters the request. If no network is available within 2000 ms, timeoutRunnable
        // calls onDeviceConnected without any binding having been made.
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A pending timeout and network request are cancelled on every call, so only the most
            // recent connect attempt can reach onDeviceConnected.
            mainHandler.removeCallbacks(timeoutRunnable);
            if (networkCallback != null) {
                cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
            if (!isActive) {
                // bindProcessToNetwork exists from API 23; older releases use the static
                // setProcessDefaultNetwork instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cm.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
                return;
            }
            // The timeout is armed before the request, so it covers the whole wait for a network.
            mainHandler.postDelayed(timeoutRunnable, 2000);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            cm.requestNetwork(builder.build(),
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                super.onAvailable(network);
                                // A network arriving in time stops the fallback, so
                                // onDeviceConnected is reached through the listener alone.
                                mainHandler.removeCallbacks(timeoutRunnable);
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        cm.bindProcessToNetwork(network);
                                    } else {
                                        ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                    if (networkSetListener != null) {
                                        networkSetListener.onDefaultNetworkSet();
                                    }
                                } catch (Exception e) {
                                    DDLog.e("设置wifi网络失败: " + e.getMessage());
                                }
                                DDLog.w("设置wifi网络成功");
                                // Cleared before unregistering, so the next setDefaultNet call
                                // does not try to unregister this callback a second time.
                                networkCallback = null;
                                cm.unregisterNetworkCallback(this);
                            } catch (Exception e) {
                                DDLog.e("解绑网络出错:" + e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            // Failures while getting the service or requesting the network are only logged; the
            // state flags are left untouched.
            DDLog.e("绑定网络出错:" + e.getMessage());
        }
    }

    /**
     * Pending Wi-Fi request from the latest setDefaultNet call, or null once it has fired or been
     * cancelled.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Fallback for a connect attempt in which no Wi-Fi network became available; it goes straight
     * to onDeviceConnected.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DDLog.e("设置默认WiFi timeout ");
            onDeviceConnected();
        }
    };

    /**
     * onWifiConnectStateChanged receives the flag on each change and once at every
     * addWifiCameraConnectListener call.
     */
    public interface onWifiCameraConnectListener {
        void onWifiConnectStateChanged(boolean isConnected);

        void onConnectError();
    }

    /**
     * Called from onAvailable once the process is bound to the Wi-Fi network.
     */
    private interface onDefaultNetworkSetListener {
        void onDefaultNetworkSet();
    }
}
