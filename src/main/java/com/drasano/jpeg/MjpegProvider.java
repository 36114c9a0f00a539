package com.drasano.jpeg;

import com.torrelin.baselib.okhttp.ClientManager;
import com.torrelin.baselib.utils.DDLog;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Reads an MJPEG-over-HTTP stream (multipart parts, each with a Content-Length header) and hands
 * every JPEG to LocalJpegPlayer, which decodes it and calls back with I420 frames.
 */
public class MjpegProvider {
    private static final MjpegProvider instance = new MjpegProvider();
    private volatile Call call;

    public static MjpegProvider getInstance() {
        return instance;
    }

    /**
     * Blocks until the stream ends or close() is called; returns the number of frames read.
     */
    public int request(String url) {
        int frames = 0;
        LocalJpegPlayer.init();
        call = ClientManager.getInstance().getClient().newCall(new Request.Builder().url(url).build());
        try (Response r = call.execute()) {
            BufferedSource source = r.body().source();
            String line;
            while ((line = source.readUtf8Line()) != null) {
                if (line.toLowerCase().startsWith("content-length:")) {
                    long length = Long.parseLong(line.substring(15).trim());
                    while (!source.readUtf8LineStrict().isEmpty()) {
                    }
                    LocalJpegPlayer.decode(source.readByteArray(length), 0);
                    frames++;
                }
            }
        } catch (Exception e) {
            DDLog.w("mjpeg stream ended: " + e.getMessage());
        } finally {
            LocalJpegPlayer.destory();
        }
        return frames;
    }

    public void close() {
        Call c = call;
        if (c != null) c.cancel();
    }
}
