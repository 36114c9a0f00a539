/*
 * Holds process-wide settings for a Wi-Fi device stream (a dual flag, stream width and height, and
 * two resolution lists) in one lazily created instance. releaseCamera clears the static reference,
 * so the next get() builds a fresh instance with empty defaults.
 */
package com.torrelin.baselib.config;

import java.util.ArrayList;

public class MoLinkWifiDeviceConfig {
    public boolean isDual = false;
    public int streamWidth;
    public int streamHeight;
    public ArrayList<String> resolutions;
    public ArrayList<String> fakeResolutions;
    private volatile static MoLinkWifiDeviceConfig instance;

    private MoLinkWifiDeviceConfig() {
    }

    public static MoLinkWifiDeviceConfig get() {
        if (instance == null) {
            synchronized (MoLinkWifiDeviceConfig.class) {
                if (instance == null) {
                    // The second null check inside the lock stops two threads that both saw null
                    // from each creating an instance.
                    instance = new MoLinkWifiDeviceConfig();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void releaseCamera() {
        instance = null;
    }
}
