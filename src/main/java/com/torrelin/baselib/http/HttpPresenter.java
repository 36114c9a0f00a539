/*
 * Sends three kinds of request to the app server through the shared OkHttpUtil client and reports
 * each outcome to an OnResultListener: fetching a device uid, uploading a dump-log file with
 * metadata, and reporting an error state. Each method builds a bean from the Context, turns it
 * into JSON or a form map, and posts it with its own request code. The callbacks parse the JSON
 * reply and map it to onSuccess or onFailed.
 */
package com.torrelin.baselib.http;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.torrelin.baselib.http.bean.BadStateBean;
import com.torrelin.baselib.http.bean.DumpLogBean;
import com.torrelin.baselib.http.bean.GetUidBean;
import com.torrelin.baselib.okhttp.CallBackUtil;
import com.torrelin.baselib.okhttp.OkHttpUtil;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.util.HashMap;

import okhttp3.Call;

/**
 * 基于OkHttp的请求封装
 * 结果通过回调返回到调用方
 */
public class HttpPresenter {
    /**
     * Read once when the class loads, so the app.server property must be set before HttpPresenter
     * is first used. The three URLs below are fixed from it at the same moment.
     */
    private static final String BASE_URL = System.getProperty("app.server", "http://appserver.example");
    private final static String URL_GET_UID = BASE_URL + "/index.php/api/phone/getuid";
    private final static String URL_POST_BAD_STATE = BASE_URL + "/index.php/api/phone/statistics";
    private final static String URL_POST_DUMP = BASE_URL + "/index.php/api/app/uploadappdumplog";
    /**
     * Passed with each call and handed back as id in the callbacks; the callbacks here never read
     * it.
     */
    private final static int REQUEST_CODE_GET_UID = 100;
    private final static int REQUEST_CODE_POST_DUMP = 101;
    private final static int REQUEST_CODE_POST_BAD_STATE = 102;

    private static HttpPresenter instance;

    private HttpPresenter() {
    }

    public static HttpPresenter getInstance() {
        if (instance == null) {
            synchronized (HttpPresenter.class) {
                if (instance == null) {
                    instance = new HttpPresenter();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void getUserUID(Context context, final OnResultListener<String> listener) {
        GetUidBean getUidBean=new GetUidBean(context);

        // fastjson writes the bean's properties as the request body.
        String json = JSONObject.toJSONString(getUidBean);
        DDLog.e("request json:" + json);
        // The listener gets exactly one call: onFailed for a transport error, otherwise onSuccess
        // or onFailed decided by the reply.
        OkHttpUtil.getInstance().postJsonFromServer(REQUEST_CODE_GET_UID, URL_GET_UID,
                json, new CallBackUtil.CallBackString() {
                    @Override
                    public void onFailure(int id, Call call, Exception e) {
                        //根据需要处理请求失败的情况
                        listener.onFailed(e);
                    }

                    @Override
                    public void onResponse(int id, String response) {
                        //请求成功返回的Json响应体
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(response);
                            // Only the sn field is read; {"sn":"ABC"} gives ABC, while a blank
                            // value such as " " fails with "empty uid". A missing sn or unparsable
                            // reply also reaches onFailed through the catch below.
                            String uid = jsonObject.getString("sn");
                            if (!TextUtils.isEmpty(uid.trim()))
                                listener.onSuccess(uid);
                            else
                                listener.onFailed(new Exception("empty uid"));
                        } catch (Exception e) {
                            listener.onFailed(e);
                        }

                    }
                });
    }

    public void postDumpFile(Context context, String filePath, final OnResultListener<String> resultListener) {
        DumpLogBean dumpLogBean = new DumpLogBean(context, filePath);

        // Metadata goes as form fields and the file under the part name dumplog. The bean also
        // hashes this same file, so filePath must name a readable file.
        HashMap<String, String> map = dumpLogBean.getMap();
        OkHttpUtil.getInstance().postJsonAndFile(REQUEST_CODE_POST_DUMP, URL_POST_DUMP, map, "dumplog", new File(filePath), new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(int id, Call call, Exception e) {
                DDLog.e("上传日志文件失败：" + e.getMessage());
                resultListener.onFailed(e);
            }

            @Override
            public void onResponse(int id, String response) {
                DDLog.e("上传日志文件：" + response);
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    // getInteger gives null when code is absent; unboxing it then throws and the
                    // catch reports a failure. Only 0 is success, and onSuccess receives null
                    // rather than the response.
                    int code = jsonObject.getInteger("code");
                    if (code == 0) {
                        resultListener.onSuccess(null);
                    } else {
                        resultListener.onFailed(new Exception("code " + code));
                    }

                } catch (Exception e) {
                    resultListener.onFailed(e);
                }
            }
        });
    }

    /**
     * @param context
     * @param errorCode:错误码
     * @param errorMsg：错误信息
     * @param resultListener
     */
    public void postBadState(Context context, ErrorCode errorCode, String errorMsg, final OnResultListener<String> resultListener) {
        BadStateBean badStateBean = new BadStateBean(context, errorCode, errorMsg);

        String json = JSONObject.toJSONString(badStateBean);
        DDLog.w("提交 json:" + json);
        // Success is judged as in postDumpFile, by a code field of 0, not by a returned value as
        // in getUserUID.
        OkHttpUtil.getInstance().postJson(REQUEST_CODE_POST_BAD_STATE, URL_POST_BAD_STATE, json, new CallBackUtil.CallBackString() {
            @Override
            public void onFailure(int id, Call call, Exception e) {
                //根据需要处理请求失败的情况
                resultListener.onFailed(e);
            }

            @Override
            public void onResponse(int id, String response) {
                //请求成功返回的Json响应体
                try {
                    JSONObject jsonObject = JSONObject.parseObject(response);
                    int code = jsonObject.getInteger("code");
                    if (code == 0) {
                        resultListener.onSuccess(null);
                    } else {
                        resultListener.onFailed(new Exception("code " + code));
                    }

                } catch (Exception e) {
                    resultListener.onFailed(e);
                }
            }
        });
    }
}
