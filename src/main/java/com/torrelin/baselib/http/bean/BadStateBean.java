/*
 * Carries one error report to the server. HttpPresenter.postBadState serializes it to JSON through
 * its getters, so its property names become the keys in the sample JSON. The constructor fills
 * every field from current state when it runs: uid from SPHelper, connection type, device brand
 * and OS version from Build, app name and version from GlobalState, and type and text from the
 * given ErrorCode. location is not set by the constructor.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;
import android.os.Build;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.http.ErrorCode;

import java.io.Serializable;

/**
 * {
 * "uid":"0000-0000-0000",
 * "brandcode":1,
 * "dev_class":"WiFi",
 * "brand":"Google--Pixel 3",
 * "devicever":"Android 8.1.0",
 * "appname":"SampleView",
 * "appver":"5.2.1",
 * "comment_type":1,
 * "comment":"dddddds"
 * }
 */
public class BadStateBean implements Serializable {
    /**
     * Read when the bean is built, not when the request is sent.
     */
    private String uid=SPHelper.getInstance().getUID();
    private int brandcode = 1;
    /**
     * 连接方式（WiFi,USB,UnKnown）
     */
    private String dev_class;
    private String brand = "";
    private String devicever;
    private String appname;
    private String appver;
    private int comment_type;
    private String comment;
    private String location;

    public BadStateBean(Context context, ErrorCode errorcode, String msg) {

        // Maps the stored connect type: 0 gives WiFi, 1 gives USB, any other value UnKnown.
        // DumpLogBean uses the same mapping.
        int type = SPHelper.getInstance().getConnectType();
        if (type == 0) {
            dev_class = "WiFi";
        } else if (type == 1) {
            dev_class = "USB";
        } else {
            dev_class = "UnKnown";
        }

        // A failure reading Build values is swallowed: brand then keeps its empty default and
        // devicever stays null.
        try {
            //获取手机型号
            brand = Build.BRAND + "--" + Build.MODEL;
        } catch (Exception e) {
        }
        try {
            //获取系统版本号
            devicever = "Android " + Build.VERSION.RELEASE;
        } catch (Exception e) {
        }

        appname = GlobalState.appName;
        appver = GlobalState.appVersion;
        // errorcode must not be null, since both its code and detail are read here.
        comment_type = errorcode.getCode();
        // Example: detail "timeout" with msg "step 2" gives "timeout(step 2)". A null msg gives
        // "timeout(null)".
        comment = errorcode.getDetail() + "(" + msg + ")";
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getBrandcode() {
        return brandcode;
    }

    public void setBrandcode(int brandcode) {
        this.brandcode = brandcode;
    }

    public String getDev_class() {
        return dev_class;
    }

    public void setDev_class(String dev_class) {
        this.dev_class = dev_class;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getDevicever() {
        return devicever;
    }

    public void setDevicever(String devicever) {
        this.devicever = devicever;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppver() {
        return appver;
    }

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public int getComment_type() {
        return comment_type;
    }

    public void setComment_type(int comment_type) {
        this.comment_type = comment_type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
