/*
 * Records an H.264 MP4 by drawing incoming YUV frames onto the inherited recorder's input surface.
 * startRecord configures the recorder in MediaRecorder's required order (source, output format,
 * then encoder settings) before prepare and start. addYuvData converts each frame to an ARGB
 * bitmap on the handler's thread and keeps only the latest one in recordBitmap, which the frame
 * drawer paints on the main looper. Elapsed whole seconds go to the listener as frames arrive, and
 * endRecord stops, resets and releases the recorder.
 */
package com.drasano.idepstech.wifi.viewrecorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.idepstech.wifi.recorders.IRecorder;

import java.io.File;

public class ViewRecorder extends SurfaceMediaRecorder implements IRecorder {
    private Bitmap recordBitmap = null;
    private Handler handler = new Handler();
    private OnRecordingStateListener recordingStateListener;
    private long timeBegin;
    private long recordTime;
    /**
     * Set only through setVideoSize; start, the drawer and every converted frame rely on it being
     * non-null.
     */
    private Size videoSize;

    private boolean isHandleYuv = false;

    @Override
    public void setVideoSize(int width, int height) throws IllegalStateException {
        super.setVideoSize(width, height);
        videoSize = new Size(width, height);
    }

    @Override
    public void start() throws IllegalStateException {
        // With a surface in use, the drawer needs the target size, so start refuses to run before
        // setVideoSize.
        if(isSurfaceAvailable()) {
            if(videoSize == null) {
                throw new IllegalStateException("video size is not initialized yet");
            }

            setWorkerLooper(Looper.getMainLooper());
            setVideoFrameDrawer(mVideoFrameDrawer);
        }

        super.start();
    }

    @Override
    public void startRecord(String videoPath, int videoWidth, int videoHeight, OnRecordingStateListener stateListener) throws Exception {
        recordingStateListener = stateListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            String realname = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = File.separator +FileManager.getInstance().getMEDIA_PATH() + File.separator + realname;
        }else {
            FileManager.videoPath = videoPath;
        }

        int mVideoFrameRate = 30;
        setVideoSource(MediaRecorder.VideoSource.SURFACE);
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        setVideoEncoder(MediaRecorder.VideoEncoder.H264);

        setVideoSize(videoWidth, videoHeight);
        setVideoFrameRate(mVideoFrameRate);
        // Four bits per pixel, so 1280x720 gives 3,686,400 bits per second.
        setVideoEncodingBitRate(videoWidth * videoHeight * 4);//根据宽高设置码率
        setOutputFile(FileManager.videoPath);

        DDLog.e("录像3");
        // Uses the stateListener parameter, not the field; the recorder is torn down before the
        // error is reported.
        setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                endRecord();
                stateListener.onError("MediaRecorder error: type = " + what + ", code = " + extra);
            }
        });
        // If prepare or start fails, the recorder is released and the error is thrown to the
        // caller.
        try {
            prepare();
            start();
        } catch (Exception e) {
            DDLog.e("录像失败:" + e.getMessage());
            release();
            throw e;
        }

        // Timing starts only after a successful start, so progress counts from when recording
        // actually began.
        timeBegin = System.nanoTime();
    }

    @Override
    public void addYuvData(byte[] yuvy, byte[] yuvu, byte[] yuvv, int videoWidth, int videoHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isHandleYuv){
                    isHandleYuv = true;
                    // The planes are merged into one YUV420 buffer, the form that i420ToBitmap
                    // reads to fill the ARGB bitmap.
                    byte[] transData = YuvTransformer.yuv420To(yuvy, yuvu, yuvv, videoWidth, videoHeight, GlobalState.YUV_FORMAT.YUV420);
                    Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                    // Frames of another size are stretched to videoSize without filtering, so the
                    // drawer gets a bitmap that matches the recording; for example, a 640x480
                    // frame for a 1280x720 recording becomes 1280x720.
                    if(videoWidth != videoSize.getWidth() || videoHeight != videoSize.getHeight()) {
                        NativePlayer.i420ToBitmap(transData, videoWidth, videoHeight, bitmap);
                        recordBitmap = Bitmap.createScaledBitmap(bitmap, videoSize.getWidth(), videoSize.getHeight(), false);
                    } else {
                        NativePlayer.i420ToBitmap(transData, videoWidth, videoHeight, bitmap);
                        recordBitmap = bitmap;
                    }
                    // Elapsed whole seconds; the callback fires only when this value changes.
                    int timeSum = (int) ((System.nanoTime() - timeBegin) / 1000L / 1000000L);
                    // 回调录像时间
                    if (recordingStateListener != null && timeSum != recordTime) {
                        recordingStateListener.OnRecordProgress(timeSum);
                        recordTime = timeSum;
                    }
                    isHandleYuv = false;
                }
            }
        });
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void endRecord() {
        // MediaRecorder order: stop finalizes the file, reset returns it to idle, and release
        // frees it, so this object cannot record again.
        stop();
        reset();
        release();
    }

    @Override
    public int getRecordTime() {
        return (int)recordTime;
    }

    private final VideoFrameDrawer mVideoFrameDrawer = new VideoFrameDrawer() {

        // Fits the frame inside the video area, shrinking only, keeping the aspect ratio by taking
        // the smaller factor, and centring. A 1920x1080 frame in 1280x960 gives factors 0.667 and
        // 0.889, so 0.667; the frame becomes 1280x720 and is shifted down by 120. A 640x480 frame
        // in 1280x720 keeps scale 1 and is offset by (320, 120).
        private Matrix getMatrix(int frameWidth, int frameHeight, int videoWidth, int videoHeight)
        {
            Matrix matrix = new Matrix();
            float scaleWidth = 1.0f;
            float scaleHeight = 1.0f;
            float translateX = 0.0f;
            float translateY = 0.0f;
            if(frameWidth > videoWidth) {
                scaleWidth = (float) videoWidth / frameWidth;
            }
            if(frameHeight > videoHeight) {
                scaleHeight = (float) videoHeight / frameHeight;
            }
            scaleWidth = (scaleWidth < scaleHeight) ? scaleWidth : scaleHeight;
            scaleHeight = scaleWidth;
            translateX = (videoWidth - frameWidth * scaleWidth) / 2;
            translateY = (videoHeight - frameHeight * scaleHeight) / 2;
            matrix.postScale(scaleWidth, scaleHeight);
            matrix.postTranslate(translateX, translateY);

            return matrix;
        }

        @Override
        public void onDraw(Canvas canvas) {
           if(recordBitmap != null) {
               Matrix matrix = getMatrix(recordBitmap.getWidth(), recordBitmap.getHeight(), videoSize.getWidth(), videoSize.getHeight());
               // CLEAR wipes the canvas to transparent so nothing from an earlier frame shows
               // around the new bitmap.
               canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
               canvas.drawBitmap(recordBitmap, matrix, null);
           }
        }
    };
}
