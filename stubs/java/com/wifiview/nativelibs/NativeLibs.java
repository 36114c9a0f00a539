package com.wifiview.nativelibs;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.okhttp.ClientManager;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands in for the MoLink camera SDK (its native library behind com.wifiview.nativelibs): it
 * starts and stops the device's preview and takes its JPEG frames over HTTP, from the device
 * address that WifiDeviceConfig.deviceUrl() gives, instead of the vendor's own link.
 */
public class NativeLibs {

    public boolean startPreview() {
        return WifiDeviceConfig.command("/molink/preview/start", new JSONObject());
    }

    public boolean stopPreview() {
        return WifiDeviceConfig.command("/molink/preview/stop", new JSONObject());
    }

    /**
     * The device's next JPEG frame, or null when it sends none.
     */
    public byte[] getOneFrameBuffer() {
        Request request = new Request.Builder().url(WifiDeviceConfig.deviceUrl() + "/molink/frame").build();
        try (Response r = ClientManager.getInstance().getClient().newCall(request).execute()) {
            return r.code() == 200 ? r.body().bytes() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
