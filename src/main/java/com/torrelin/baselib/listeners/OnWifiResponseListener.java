/*
 * Receives the Wi-Fi camera's device configuration. It also has one no-argument callback for each
 * kind of notification the device sends, such as record, zoom, photo, resolution, heartbeat and
 * detach.
 */
package com.torrelin.baselib.listeners;

import com.torrelin.baselib.config.WifiDeviceConfig;

/**
 * Device info and device notifications of the Wi-Fi camera, delivered on the main thread.
 */
public interface OnWifiResponseListener {
    void onGetInfo(WifiDeviceConfig config);

    void onNotifyRecord();

    void onNotifyScaleToBig();

    void onNotifyScaleToSmall();

    void onNotifyTakePhoto();

    void onNotifyChangeResolution();

    void onNotifyLowPowerHeartbeat();

    void onNotifyNormalHeartbeat();

    void onNotifyCameraDetached();
}
