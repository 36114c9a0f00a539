/*
 * An empty stored value counts as none. The server's answer is saved before the caller hears it,
 * so later calls return at once without a request.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.text.TextUtils;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;

/**
 * Gives the stored UID, or asks the app server for one and stores it.
 */
public class UidUtil {
    public void getUid(Context context, OnResultListener<String> listener) {
        String uid = SPHelper.getInstance().getUID();
        if (!TextUtils.isEmpty(uid)) {
            listener.onSuccess(uid);
            return;
        }
        HttpPresenter.getInstance().getUserUID(context, new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                SPHelper.getInstance().setUID(result);
                listener.onSuccess(result);
            }

            @Override
            public void onFailed(Exception e) {
                // Failures are passed on as they are and nothing is stored, so the next call asks
                // the server again.
                listener.onFailed(e);
            }
        });
    }
}
