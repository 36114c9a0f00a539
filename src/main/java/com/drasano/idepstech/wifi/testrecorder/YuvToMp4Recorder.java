/*
 * Records YUV frames into an MP4 file by handing each frame's three planes to a VideoEncoder and
 * reporting elapsed whole seconds to a listener. startRecord must run first. It sets the output
 * path in the shared FileManager.videoPath, creates and starts the encoder, and marks the start
 * time. addYuvData then queues encoding on the handler's thread, and endRecord stops the encoder.
 */
package com.drasano.idepstech.wifi.testrecorder;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.wifi.recorders.IRecorder;

import java.io.File;

public class YuvToMp4Recorder implements IRecorder {
    private OnRecordingStateListener recordingStateListener;
    private long timeBegin;
    private long recordTime;
    /**
     * Bound to the looper of the thread that constructs the recorder, so queued frames are encoded
     * and timed on that thread in the order they were posted.
     */
    private Handler handler = new Handler();
    // mp4 录像类
    private VideoEncoder videoEncoder;
    private boolean isHandleYuv = false;

    @Override
    public void startRecord(String videoPath, int videoWidth, int videoHeight, OnRecordingStateListener stateListener) throws Exception {
        recordingStateListener = stateListener;
        // On Android 11 and later the caller's videoPath is ignored and a time-stamped name under
        // the media directory is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            String realname = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = File.separator +FileManager.getInstance().getMEDIA_PATH() + File.separator + realname;
        }else {
            FileManager.videoPath = videoPath;
        }

        int format = GlobalState.supportFormat.getFormat();
        videoEncoder = new VideoEncoder(FileManager.videoPath, videoWidth, videoHeight, format);
        videoEncoder.start();

        timeBegin = System.nanoTime();
    }

    @Override
    public void addYuvData(byte[] yuvy, byte[] yuvu, byte[] yuvv, int videoWidth, int videoHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isHandleYuv){
                    isHandleYuv = true;
                    videoEncoder.encode(yuvy, yuvu, yuvv, videoWidth, videoHeight);
                    // Nanoseconds become whole seconds, truncated: 2,500,000,000 ns becomes
                    // 2,500,000 after the first division and 2 after the second.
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
        videoEncoder.stop();
    }

    @Override
    public int getRecordTime() {
        return (int)recordTime;
    }
}
