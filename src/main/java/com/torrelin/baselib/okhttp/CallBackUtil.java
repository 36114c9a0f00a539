/*
 * Holds the callback type OkHttpUtil reports to. Each request gets back its body text or its
 * failure under the id it was sent with.
 */
package com.torrelin.baselib.okhttp;

import okhttp3.Call;

public class CallBackUtil {

    /**
     * Gets the response body as a String; id is the request id given to OkHttpUtil.
     * Called on OkHttp's callback thread.
     */
    public static abstract class CallBackString {
        public abstract void onFailure(int id, Call call, Exception e);

        public abstract void onResponse(int id, String response);
    }
}
