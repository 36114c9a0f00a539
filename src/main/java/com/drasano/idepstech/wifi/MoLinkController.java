/*
 * Talks to the MoLink device through WifiDeviceConfig's request and command helpers. Each setter
 * posts a JSON body on a new thread and reports the outcome through SetParamsListener, and
 * getResolution fetches the resolution list the same way. A single background thread polls
 * "/molink/state" while GlobalState marks a MoLink device as connected. That thread refills the
 * shared MoLinkWifiDeviceConfig and calls onGetConfig only when the raw config text changes, and
 * it turns the key names in each reply into KeyButtonListener calls. Every callback runs on a
 * worker thread, not the main thread.
 */
package com.drasano.idepstech.wifi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.utils.DDLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Commands to the MoLink camera (gateway 192.168.10.x) over HTTP + JSON, and the thread that polls
 * its keys and config while it is connected. Callbacks run on worker threads.
 */
public class MoLinkController {
    /**
     * Written from the caller's thread and read by the poll thread, hence volatile.
     */
    private static volatile KeyButtonListener keyButtonListener;
    private static Thread keyThread;
    /**
     * Raw config text from the last poll that changed it; null makes the next poll treat any
     * config as new and deliver it again.
     */
    private static volatile String lastConfig;

    public interface SetParamsListener {
        void onSuccess();

        void onFailed();
    }

    public interface KeyButtonListener {
        void onKeyPhoto();

        void onKeyVideo();

        void onKeyZoomIn();

        void onKeyZoomOut();

        void onGetConfig(MoLinkWifiDeviceConfig config);
    }

    public interface GetResolutionListener {
        void onGetResolutions(ArrayList<String> res);

        void onRequestFailed();
    }

    public static void setKeyButtonListener(KeyButtonListener l) {
        keyButtonListener = l;
        // A new listener hears the device config on the next poll.
        lastConfig = null;
    }

    /**
     * Polls every 200 ms and ends by itself once the MoLink device is gone. onGetConfig follows
     * each change of the device config, which fills isDual and the resolution lists.
     */
    public static synchronized void startKeyButtonStateThread() {
        // Cleared before the alive check so that, even when the thread is already running, the
        // current listener gets the config again on the next poll.
        lastConfig = null;
        // At most one poll thread runs; the method is synchronized so two callers cannot both
        // start one.
        if (keyThread != null && keyThread.isAlive()) return;
        keyThread = new Thread(() -> {
            // Both flags are checked on every pass, so the thread ends by itself once either one
            // clears, and a later call starts a fresh thread.
            while (GlobalState.isWifiDeviceConnected && GlobalState.isMoLinkDevice) {
                try {
                    // Sleeping first means the first request goes out 200 ms after start.
                    Thread.sleep(200);
                    JSONObject o = JSON.parseObject(WifiDeviceConfig.request("/molink/state", null));
                    // The listener is read once per poll, so the config and key callbacks of one
                    // reply go to the same listener even if setKeyButtonListener runs in between.
                    KeyButtonListener l = keyButtonListener;
                    String config = o.getString("config");
                    // A reply without "config" makes config null and throws here, so the catch
                    // below also skips that reply's keys.
                    if (!config.equals(lastConfig)) {
                        lastConfig = config;
                        JSONObject c = JSON.parseObject(config);
                        // The shared config object is updated even when no listener is set, so
                        // later readers still see the new values.
                        MoLinkWifiDeviceConfig m = MoLinkWifiDeviceConfig.get();
                        m.isDual = c.getBooleanValue("dual");
                        m.resolutions = list(c.getString("resolutions"));
                        m.fakeResolutions = list(c.getString("fakeResolutions"));
                        if (l != null) l.onGetConfig(m);
                    }
                    // Keys are handled after the config, so a listener hears a new config before
                    // the key presses of the same reply. With no listener, the keys of that poll
                    // are dropped, not queued.
                    for (String key : JSON.parseArray(o.getString("keys"), String.class)) {
                        if (l == null) break;
                        if (key.equals("photo")) l.onKeyPhoto();
                        if (key.equals("video")) l.onKeyVideo();
                        if (key.equals("zoomIn")) l.onKeyZoomIn();
                        if (key.equals("zoomOut")) l.onKeyZoomOut();
                    }
                } catch (Exception e) {
                    // Any network or parse failure is only logged, and the loop tries again after
                    // the next 200 ms sleep.
                    DDLog.w("molink poll: " + e.getMessage());
                }
            }
        });
        keyThread.start();
    }

    private static ArrayList<String> list(String json) {
        // Null text, or a parse that yields null, gives null rather than an empty list; otherwise
        // the result is a new ArrayList.
        List<String> list = json == null ? null : JSON.parseArray(json, String.class);
        return list == null ? null : new ArrayList<>(list);
    }

    private static void set(final String path, final JSONObject body, final SetParamsListener l) {
        // One thread per command; the listener must not be null and is called on that thread.
        new Thread(() -> {
            if (WifiDeviceConfig.command(path, body)) l.onSuccess();
            else l.onFailed();
        }).start();
    }

    public static void getResolution(final GetResolutionListener l) {
        new Thread(() -> {
            ArrayList<String> res;
            try {
                // A failed request or parse gives onRequestFailed and returns, so onGetResolutions
                // is not also called. An exception thrown by onGetResolutions itself is outside
                // the try and is not turned into onRequestFailed.
                res = list(WifiDeviceConfig.request("/molink/resolutions", null));
            } catch (Exception e) {
                l.onRequestFailed();
                return;
            }
            l.onGetResolutions(res);
        }).start();
    }

    public static void nextResolution(SetParamsListener l) {
        set("/molink/resolution/next", new JSONObject(), l);
    }

    /**
     * The text is a name from fakeResolutions when the device has them, else a real "W*H"; the
     * device is sent the real one.
     */
    public static void setFakeResolution(String resolution, SetParamsListener l) {
        MoLinkWifiDeviceConfig c = MoLinkWifiDeviceConfig.get();
        // Relies on fakeResolutions and resolutions being in step by index. For example, with fake
        // ["HD","FHD"] and real ["1280*720","1920*1080"], "FHD" has index 1 and "1920*1080" is
        // sent. A text not in the fake list, or no fake list at all, gives -1 and the text is sent
        // unchanged.
        int i = c.fakeResolutions == null ? -1 : c.fakeResolutions.indexOf(resolution);
        set("/molink/resolution", WifiDeviceConfig.json("resolution", i < 0 ? resolution : c.resolutions.get(i)), l);
    }

    public static void setWifiName(String name, SetParamsListener l) {
        set("/molink/wifi/name", WifiDeviceConfig.json("name", name), l);
    }

    public static void setWifiPassword(String password, SetParamsListener l) {
        set("/molink/wifi/password", WifiDeviceConfig.json("password", password), l);
    }

    public static void resetPassword(SetParamsListener l) {
        set("/molink/password/clear", new JSONObject(), l);
    }

    public static void rebootDevice(SetParamsListener l) {
        set("/molink/reboot", new JSONObject(), l);
    }
}
