/*
 * Sends POST requests asynchronously through the shared client from ClientManager. The public
 * methods only build a body, either JSON text or a multipart form, and all of them end in post.
 * post enqueues the call and reports back through CallBackString with the caller's id, so one
 * callback can tell requests apart. Nothing blocks the calling thread, and results arrive on
 * OkHttp's threads.
 */
package com.torrelin.baselib.okhttp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpUtil instance = new OkHttpUtil();

    public static OkHttpUtil getInstance() {
        return instance;
    }

    /**
     * Same as postJson; it adds nothing.
     */
    public void postJsonFromServer(int id, String url, String json, CallBackUtil.CallBackString callBack) {
        postJson(id, url, json, callBack);
    }

    public void postJson(int id, String url, String json, CallBackUtil.CallBackString callBack) {
        // The JSON string is sent as given, with the UTF-8 JSON media type; it is neither checked
        // nor parsed.
        post(id, url, RequestBody.create(JSON, json), callBack);
    }

    /**
     * A multipart form: every entry of params as a text field, and the file under fileKey.
     */
    public void postJsonAndFile(int id, String url, HashMap<String, String> params, String fileKey, File file, CallBackUtil.CallBackString callBack) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Text fields follow the map's iteration order, which HashMap does not define.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }
        // The part's file name is the file's own name. The bytes are read only when the request is
        // written, so the file must still exist then.
        builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        post(id, url, builder.build(), callBack);
    }

    private void post(final int id, String url, RequestBody body, final CallBackUtil.CallBackString callBack) {
        Request request = new Request.Builder().url(url).post(body).build();
        ClientManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures, cancellation and timeouts arrive here and go to the caller
                // unchanged.
                callBack.onFailure(id, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Any status outside 200 to 299 becomes a failure; for example, a 404 reaches
                    // onFailure as an IOException with the message HTTP 404.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // string() reads the whole body into memory; an IOException while reading it
                    // also goes to onFailure.
                    callBack.onResponse(id, response.body().string());
                } catch (IOException e) {
                    callBack.onFailure(id, call, e);
                } finally {
                    // Closing in finally releases the connection on every path, including when the
                    // callback itself throws.
                    response.close();
                }
            }
        });
    }
}
