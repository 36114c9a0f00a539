/*
 * Records by converting each frame to one YUV420 buffer and passing it straight to NativeRecorder
 * on the caller's own thread, with no queuing, scaling or time tracking.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

public class NativeYuvToMp4Muxer implements IRecorder {

    private int recordWidth, recordHeight;

    @Override
    public void startRecord(String videoFilePath, int videoWidth, int videoHeight,OnRecordingStateListener listener) throws Exception {
        recordWidth = videoWidth;
        recordHeight = videoHeight;
        NativeRecorder.startRecord(videoFilePath, videoWidth, videoHeight);
    }

    @Override
    public void addYuvData(byte[] yData,byte[]u,byte[]v, int dataWidth, int dataHeight) {
        // Frames are silently ignored unless the native recorder reports that it has started.
        if (NativeRecorder.isRecordStart()) {
            //暂时只接收这一种吧
            byte[] y=  YuvTransformer.yuv420To(yData,u,v,dataWidth,dataHeight,GlobalState.YUV_FORMAT.YUV420);
            // The frame's own dimensions are passed, not the recording size given to startRecord.
            NativeRecorder.addFrame(y, dataWidth, dataHeight);
        }
    }

    @Override
    public void endRecord() {
        if (NativeRecorder.isRecordStart()) {
            NativeRecorder.stopRecord();
        }
    }

    @Override
    public void addBitmap(Bitmap bitmap) {
    }

    @Override
    public int getRecordTime() {
        // Elapsed time is not tracked here, so this always reports 0.
        return 0;
    }
}
