/*
 * Serializable snapshot of the phone brand and model, the OS release, and the app's name and
 * version. The constructor takes it once and the getters only read it back.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState;

import java.io.Serializable;

/**
 * Body of the getuid request: the phone and the app asking for a UID.
 */
public class GetUidBean implements Serializable {
    /**
     * Always 1; no setter or constructor path changes it.
     */
    private int brandcode = 1;
    private String brand;
    private String devicever;
    private String appname;
    private String appver;

    public GetUidBean(Context context) {
        // Brand and model are joined with a double dash, as BRAND--MODEL. appname and appver are
        // copied from GlobalState below, so they must be set before construction, and later
        // changes to GlobalState do not reach this object.
        brand = Build.BRAND + "--" + Build.MODEL;
        devicever = "Android " + Build.VERSION.RELEASE;
        appname = GlobalState.appName;
        appver = GlobalState.appVersion;
    }

    public int getBrandcode() {
        return brandcode;
    }

    public String getBrand() {
        return brand;
    }

    public String getDevicever() {
        return devicever;
    }

    public String getAppname() {
        return appname;
    }

    public String getAppver() {
        return appver;
    }
}
