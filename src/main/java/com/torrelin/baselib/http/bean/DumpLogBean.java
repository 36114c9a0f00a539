/*
 * Collects the metadata sent with an uploaded dump-log file: an MD5 of the file, a log class made
 * of the app label plus the connection type, and app name and version from GlobalState.
 * HttpPresenter.postDumpFile sends these as form fields through getMap.
 */
package com.torrelin.baselib.http.bean;

import android.content.Context;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.Md5Util;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * {
 * "brandcode":1,
 * "logmd5":"A0F95E37DC8D6CEED75653E06167E332",
 * "logclass":"SampleView WiFi",
 * "appver":"5.2.2",
 * "appname":"SampleView"
 * }
 */
public class DumpLogBean implements Serializable {

    private int brandcode = 1;
    /**
     * md5值
     */
    private String logmd5;
    /**
     * 应用名加连接方式（WiFi、USB或UnKnown）
     */
    private String logclass;
    private String appver;
    private String appname;

    public DumpLogBean(Context context, String filePath) {
        // The hash is taken once, here, so the file must not change before it is uploaded.
        this.logmd5 = Md5Util.getFile(new File(filePath));
        int type = SPHelper.getInstance().getConnectType();
        // Same connect-type mapping as BadStateBean: 0 is WiFi, 1 is USB, anything else UnKnown.
        if (type == 0) {
            logclass = "SampleView WiFi";
        } else if (type == 1) {
            logclass = "SampleView USB";
        } else {
            logclass = "SampleView UnKnown";
        }
        appname = GlobalState.appName;
        appver = GlobalState.appVersion;
    }

    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Every value is sent as a string, so brandcode 1 becomes "1". The keys match the field
        // names.
        map.put("brandcode", brandcode + "");
        map.put("logmd5", logmd5);
        map.put("logclass", logclass);
        map.put("appver", appver);
        map.put("appname", appname);
        return map;
    }
}
