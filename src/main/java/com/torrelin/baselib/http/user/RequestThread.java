/*
 * Background thread that fetches a user UID once. run() returns at once when SPHelper already
 * holds a non-empty UID; otherwise it asks HttpPresenter, stores the UID it receives and logs on
 * failure.
 */
package com.torrelin.baselib.http.user;

import android.content.Context;
import android.text.TextUtils;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.utils.DDLog;

/**
 * Asks the app server for this phone's user UID once, in the background, and stores it.
 */
public class RequestThread extends Thread {
    private Context context;

    /**
     * Use this instead of the plain start(), because context must be set before run() reads it.
     * Like any Thread, it can start only once; a second call throws IllegalThreadStateException.
     */
    public void start(Context context) {
        this.context = context;
        start();
    }

    @Override
    public void run() {
        // TextUtils.isEmpty treats both null and an empty string as a missing UID, so either one
        // triggers the request.
        if (!TextUtils.isEmpty(SPHelper.getInstance().getUID())) {
            return;
        }
        HttpPresenter.getInstance().getUserUID(context, new OnResultListener<String>() {
            @Override
            public void onSuccess(String uid) {
                SPHelper.getInstance().setUID(uid);
            }

            @Override
            public void onFailed(Exception e) {
                DDLog.e("get uid failed:" + e.getMessage());
            }
        });
    }
}
