/*
 * A lazily created singleton holding the state of the connected camera, with static HTTP helpers
 * that MoLinkController also uses. getDeviceInfo fetches "/device/info" on a new thread, fills the
 * fields, and tells the registered callbacks and then the caller on the main thread. The same
 * thread then blocks reading the event stream, where each line updates the detached flag or
 * resolution before being passed to the callbacks on the main thread. Commands run on new threads
 * and answer on the main thread, and releaseCamera cancels the stream and clears the device
 * fields.
 */
package com.torrelin.baselib.config;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.utils.DDLog;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The generic Wi-Fi camera (gateway 192.168.52.1), spoken to with HTTP + JSON. Its events arrive
 * as one JSON object per line on a kept-open GET /device/events.
 */
public class WifiDeviceConfig {
    /**
     * volatile makes the double-checked creation in get() publish a fully built instance.
     */
    private static volatile WifiDeviceConfig instance;
    /**
     * True only between a successful info fetch and releaseCamera.
     */
    public volatile boolean isGetDeviceInfo;
    public volatile boolean isDeviceDetached;
    public String streamUrl;
    public int wifiResolutionWidth;
    public int wifiResolutionHeight;
    public List<String> wifiSupportResolutionList;
    public String wifiCameraVersion;
    public String curWifiResolution;
    public int curWifiResolutionIndex;
    public int curChannel;
    private String model;
    private boolean dual;
    private Call events;
    /**
     * Listeners may be added or removed while the main thread iterates, and each listener is held
     * once.
     */
    private final Set<OnWifiResponseListener> callbacks = new CopyOnWriteArraySet<>();
    /**
     * Every listener and command answer is delivered through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static WifiDeviceConfig get() {
        if (instance == null) {
            // The second check inside the lock stops two threads that both saw null from making
            // two instances.
            synchronized (WifiDeviceConfig.class) {
                if (instance == null) instance = new WifiDeviceConfig();
            }
        }
        return instance;
    }

    /**
     * Where the device is reached: the System property "wifi.device.host" (host:port), else the
     * Wi-Fi gateway (the DHCP server when no gateway is reported).
     */
    public static String deviceUrl() {
        String host = System.getProperty("wifi.device.host");
        if (host == null) {
            DhcpInfo d = ((WifiManager) GlobalState.appContext.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
            // A gateway of 0 means none was reported.
            int ip = d.gateway != 0 ? d.gateway : d.serverAddress;
            // DhcpInfo packs the address with its first part in the low byte, so bits 0-7 print
            // first; the & 0xFF keeps the arithmetic shift's sign bits out of the top part.
            host = (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
        }
        return "http://" + host;
    }

    /**
     * GET when body is null, else POST of the JSON body; returns the response text.
     */
    public static String request(String path, JSONObject body) throws IOException {
        Request.Builder b = new Request.Builder().url(deviceUrl() + path);
        // Blocks the calling thread, so it must not run on the main thread.
        if (body != null) b.post(RequestBody.create(MediaType.parse("application/json"), body.toJSONString()));
        try (Response r = ClientManager.getInstance().getClient().newCall(b.build()).execute()) {
            // Any status other than 2xx becomes an IOException; the response is closed once its
            // body has been read.
            if (!r.isSuccessful()) throw new IOException("device answered " + r.code());
            return r.body().string();
        }
    }

    /**
     * A screen opened after the info arrived hears it at once.
     */
    public void addCallback(OnWifiResponseListener l) {
        callbacks.add(l);
        // Called on the caller's thread, before any event for that listener.
        if (isGetDeviceInfo) l.onGetInfo(this);
    }

    public void removeCallback(OnWifiResponseListener l) {
        callbacks.remove(l);
    }

    /**
     * Answers true once the info is stored (false on failure), on the main thread; the same
     * worker thread then listens to the device's events until releaseCamera.
     */
    public void getDeviceInfo(final OnResponseListener listener) {
        // Each call uses one thread for both the info request and the event stream that follows.
        new Thread(() -> {
            try {
                JSONObject o = JSON.parseObject(request("/device/info", null));
                model = o.getString("model");
                wifiCameraVersion = o.getString("version");
                wifiSupportResolutionList = JSON.parseArray(o.getString("resolutions"), String.class);
                // When the reply has no "resolution", the earlier values stay.
                if (o.getString("resolution") != null) setCurWifiResolution(o.getString("resolution"));
                curChannel = o.getIntValue("channel");
                dual = o.getBooleanValue("dual");
                streamUrl = o.getString("stream");
                // Set last; as a volatile write it makes the fields above visible to any thread
                // that then reads true.
                isGetDeviceInfo = true;
            } catch (Exception e) {
                DDLog.e("device info failed: " + e.getMessage());
                // On failure the caller gets false and no event stream is opened.
                mainHandler.post(() -> listener.onResponse(false));
                return;
            }
            // Registered callbacks hear the info before the caller's listener gets true.
            mainHandler.post(() -> {
                for (OnWifiResponseListener l : callbacks) l.onGetInfo(this);
                listener.onResponse(true);
            });
            // Blocks this worker thread until the stream ends or is cancelled.
            listenEvents();
        }).start();
    }

    private void listenEvents() {
        // A read timeout of 0 means no timeout, so a quiet stream is not closed; newBuilder shares
        // the client's connections.
        Call call = ClientManager.getInstance().getClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
                .newCall(new Request.Builder().url(deviceUrl() + "/device/events").build());
        synchronized (this) {
            // A repeated device-info request keeps one event stream only.
            if (events != null) events.cancel();
            // A cancelled older call fails on its own thread, which logs and ends.
            events = call;
        }
        try (Response r = call.execute()) {
            BufferedSource source = r.body().source();
            String line;
            // Blank lines are skipped; a line that is not JSON throws and ends the listening.
            while ((line = source.readUtf8Line()) != null) {
                if (!line.isEmpty()) onEvent(JSON.parseObject(line));
            }
        } catch (Exception e) {
            DDLog.w("device events ended: " + e.getMessage());
        }
    }

    /**
     * The detached flag and the resolution change on the event thread before the post, so
     * listeners already see the new values. Other event types change no state and reach no
     * callback.
     */
    private void onEvent(final JSONObject e) {
        final String type = e.getString("event");
        if ("detach".equals(type)) isDeviceDetached = true;
        if ("resolution".equals(type)) setCurWifiResolution(e.getString("resolution"));
        mainHandler.post(() -> {
            for (OnWifiResponseListener l : callbacks) {
                switch (type) {
                    case "heartbeat":
                        if (e.getBooleanValue("lowPower")) l.onNotifyLowPowerHeartbeat();
                        else l.onNotifyNormalHeartbeat();
                        break;
                    case "detach": l.onNotifyCameraDetached(); break;
                    case "photo": l.onNotifyTakePhoto(); break;
                    case "record": l.onNotifyRecord(); break;
                    case "scaleBig": l.onNotifyScaleToBig(); break;
                    case "scaleSmall": l.onNotifyScaleToSmall(); break;
                    case "resolution": l.onNotifyChangeResolution(); break;
                }
            }
            // A heartbeat comes only from an attached camera; cleared after the listeners, who
            // restart a detached preview.
            if ("heartbeat".equals(type)) isDeviceDetached = false;
        });
    }

    /**
     * Forgets the device; the registered callbacks stay.
     */
    public synchronized void releaseCamera() {
        // Synchronized with the lock in listenEvents, so a stream registered there is either
        // cancelled here or replaced there. Callbacks added after this get no onGetInfo until the
        // next successful fetch.
        if (events != null) events.cancel();
        events = null;
        isGetDeviceInfo = false;
        isDeviceDetached = false;
        streamUrl = null;
        wifiResolutionWidth = 0;
        wifiResolutionHeight = 0;
        wifiSupportResolutionList = null;
        wifiCameraVersion = null;
        curWifiResolution = null;
        curWifiResolutionIndex = 0;
        curChannel = 0;
        model = null;
        dual = false;
    }

    /**
     * Sends a command; true when the device answers {"ok": true}.
     */
    public static boolean command(String path, JSONObject body) {
        try {
            // A reply that is not JSON, or has no true "ok", gives false, and any exception is
            // logged and gives false.
            return JSON.parseObject(request(path, body)).getBooleanValue("ok");
        } catch (Exception e) {
            DDLog.e(path + " failed: " + e.getMessage());
            return false;
        }
    }

    private void send(final String path, final JSONObject body, final OnResponseListener<Boolean> l) {
        new Thread(() -> {
            // One thread per command, with the result posted to the main thread.
            final boolean result = command(path, body);
            mainHandler.post(() -> l.onResponse(result));
        }).start();
    }

    public static JSONObject json(String key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key, value);
        return o;
    }

    public void addExposure(OnResponseListener<Boolean> l) {
        send("/device/exposure", json("action", "add"), l);
    }

    public void reduceExposure(OnResponseListener<Boolean> l) {
        send("/device/exposure", json("action", "reduce"), l);
    }

    public void restoreExposure(OnResponseListener<Boolean> l) {
        send("/device/exposure", json("action", "restore"), l);
    }

    public void setWifiNameAndPassword(String name, String password, OnResponseListener<Boolean> l) {
        JSONObject o = json("name", name);
        o.put("password", password);
        send("/device/wifi", o, l);
    }

    public void setResolution(String resolution, OnResponseListener<Boolean> l) {
        send("/device/resolution", json("resolution", resolution), l);
    }

    public void setChanel(int channel, OnResponseListener<Boolean> l) {
        send("/device/channel", json("channel", channel), l);
    }

    public void setCurWifiResolution(String resolution) {
        // Expects "WxH" with a lowercase x: "1280x720" gives 1280 and 720. Other text throws.
        String[] wh = resolution.split("x");
        wifiResolutionWidth = Integer.parseInt(wh[0]);
        wifiResolutionHeight = Integer.parseInt(wh[1]);
        // curWifiResolutionIndex is not updated here.
        curWifiResolution = resolution;
    }

    /**
     * A lens switch is a move to the next resolution, so it needs more than one.
     */
    public boolean switchCamera() {
        return wifiSupportResolutionList != null && wifiSupportResolutionList.size() > 1;
    }

    public void setNextResolution(final OnResponseListener<Boolean> l) {
        List<String> list = wifiSupportResolutionList;
        // Wraps around to the first entry: with [A, B, C], C gives A, and a current value not in
        // the list (index -1) also gives A.
        final String next = list.get((list.indexOf(curWifiResolution) + 1) % list.size());
        setResolution(next, ok -> {
            // Stored only after the device confirms the change.
            if (ok) setCurWifiResolution(next);
            l.onResponse(ok);
        });
    }

    public boolean isWMS010() {
        // Model names match exactly; before the info arrives, model is null and these checks
        // return false.
        return "WMS010".equals(model);
    }

    public boolean isWF060Three() {
        return "WF060Three".equals(model);
    }

    public boolean isWF070SJ() {
        return "WF070SJ".equals(model);
    }

    public boolean isDualCamera() {
        return dual;
    }
}
