// Stand-in for the UVCCamera library's UVCCamera (libuvccamera, not served by any registry): plays the
// camera head of an opened USB device, reporting its frame formats and streaming a moving test picture.
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    /** Formats the attached camera reports (type 6 = MJPEG, 4 = YUYV); a host run may set another. */
    public static final String DEFAULT_FORMATS = "{\"formats\":[{\"type\":6,\"size\":[\"1280x720\",\"640x480\",\"1920x1080\"]},"
            + "{\"type\":4,\"size\":[\"640x480\",\"320x240\"]}]}";
    public static volatile String formats = DEFAULT_FORMATS;
    /** Starts that stream nothing, as a camera head that stalls; a host run may set it. */
    public static volatile int silentStarts;
    private USBMonitor.UsbControlBlock ctrlBlock;
    private String supportedSize;
    private int width, height, frameFormat;
    private IFrameCallback callback;
    private volatile Thread previewThread;

    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
        supportedSize = formats;
    }

    public String getSupportedSize() {
        return supportedSize;
    }

    public List<Size> getSupportedSizeList() throws JSONException {
        List<Size> list = new ArrayList<>();
        JSONArray array = new JSONObject(supportedSize).getJSONArray("formats");
        for (int i = 0; i < array.length(); i++) {
            JSONArray sizes = array.getJSONObject(i).getJSONArray("size");
            for (int j = 0; j < sizes.length(); j++) {
                String[] wh = sizes.getString(j).split("x");
                list.add(new Size(array.getJSONObject(i).getInt("type"), Integer.parseInt(wh[0]), Integer.parseInt(wh[1])));
            }
        }
        return list;
    }

    /**
     * Any size and format are stored without a check here, whereas the library's setPreviewSize
     * throws IllegalArgumentException when the camera cannot stream them.
     */
    public void setPreviewSize(int width, int height, int frameFormat) {
        this.width = width;
        this.height = height;
        this.frameFormat = frameFormat;
    }

    /** Nothing is shown on the host; the frames reach the app through the frame callback. */
    public void setPreviewDisplay(Surface surface) {
    }

    /** pixelFormat 4 asks for the raw stream bytes, the only form this camera gives. */
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.callback = callback;
    }

    /** Streams about 15 frames a second until stopped or the device is closed. */
    public void startPreview() {
        if (silentStarts > 0) {
            silentStarts--;
            return;
        }
        final USBMonitor.UsbControlBlock block = ctrlBlock;
        final IFrameCallback cb = callback;
        final int w = width, h = height;
        final boolean mjpeg = frameFormat == FRAME_FORMAT_MJPEG;
        previewThread = new Thread("UVCCamera") {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                for (int n = 0; previewThread == this; n++) {
                    byte[] frame;
                    // Each frame is a made-up picture, not a camera image. For MJPEG it is a JPEG
                    // of a shifting colour with a white bar w/10 wide that moves 16 px a frame
                    // (for w=640, frame 45 puts it at x=80). For YUYV it is a computed gradient.
                    if (mjpeg) {
                        canvas.drawColor(Color.rgb(n * 8 % 256, 96, 255 - n * 8 % 256));
                        int x = n * 16 % w;
                        canvas.drawRect(x, 0, x + w / 10, h, paint);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        frame = out.toByteArray();
                    } else {
                        frame = new byte[w * h * 2];
                        for (int i = 0; i < frame.length; i += 4) {
                            frame[i] = frame[i + 2] = (byte) (i / 2 % w + n * 8);
                            frame[i + 1] = (byte) (n * 4);
                            frame[i + 3] = (byte) (255 - n * 4);
                        }
                    }
                    synchronized (block) {
                        if (block.connection == null) return;
                        cb.onFrame(ByteBuffer.wrap(frame));
                    }
                    try {
                        Thread.sleep(66);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread = previewThread;
        previewThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void destroy() {
        stopPreview();
        ctrlBlock = null;
    }
}
