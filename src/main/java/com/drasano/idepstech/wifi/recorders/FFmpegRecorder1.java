/*
 * Records video by passing incoming YUV frames through two background threads. The scale thread
 * joins each plane triple into one YUV420 buffer and, when the input size differs from the
 * recording size, resizes it natively. The encode thread then hands each result to SoftRecorder
 * with a millisecond timestamp. Both queues stop accepting at five entries, so frames that arrive
 * while a queue is full are dropped rather than blocking. startRecord must run before frames
 * arrive, and since each worker Thread object can be started only once, an instance records a
 * single session.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.ffmpeg.SoftRecorder;
import com.drasano.idepstech.utils.YuvTransformer;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class FFmpegRecorder1 implements IRecorder {
    private int recordWidth,recordHeight;
    private int yuvWidth,yuvHeight;
    /**
     * Holds {y, u, v} plane triples; addYuvData fills it on the caller's thread and scaleThread
     * drains it.
     */
    private volatile Queue<byte[][]> yuvFrames=new LinkedBlockingQueue<>();
    private volatile Queue<byte[]> encodeFrames=new LinkedBlockingQueue<>();
    private OnRecordingStateListener recordingStateListener;
    private long timeStart;
    private volatile boolean isRecord=false;
    /**
     * Opens the native encoder before setting the flag and starting the threads, and the flag is
     * set first so neither loop exits on its first check.
     */
    @Override
    public void startRecord(String videoFilePath, int videoWidth, int videoHeight,OnRecordingStateListener listener) throws Exception {
        this.recordWidth=videoWidth;
        this.recordHeight=videoHeight;
        this.recordingStateListener=listener;
        timeStart=System.currentTimeMillis();
        SoftRecorder.initRecorder(videoWidth,videoHeight,0,videoFilePath);
        isRecord=true;
        encodeThread.start();
        scaleThread.start();
    }

    @Override
    public void addBitmap(Bitmap bitmap) {

    }

    @Override
    public void addYuvData(byte[] yData, byte[] u, byte[] v, int dataWidth, int dataHeight) {
        try {
            // When five frames are already waiting, new input is discarded, so a slow encoder
            // costs dropped frames instead of growing memory.
            if (yuvFrames.size()<5){
                this.yuvWidth=dataWidth;
                this.yuvHeight=dataHeight;
                yuvFrames.add(new byte[][]{yData,u,v});
            }
        }catch (Exception e){}

    }

    @Override
    public void endRecord() {
        try {
            isRecord=false;
            // Joining waits for both loops to see the cleared flag and finish their current frame,
            // so no sendFrame call runs after stopRecord.
            encodeThread.join();
            scaleThread.join();
            SoftRecorder.stopRecord();
            encodeFrames.clear();
            yuvFrames.clear();
        }catch (Exception e ){
            if (recordingStateListener!=null) recordingStateListener.onError("end record: "+e.getMessage());
        }
    }

    @Override
    public int getRecordTime() {
        // The millisecond difference is cast to int and then divided, so 12500 ms elapsed reports
        // 12 seconds.
        return (int)(System.currentTimeMillis()-timeStart)/1000;
    }

    private Thread encodeThread=new Thread(new Runnable() {
        @Override
        public void run() {
            while (isRecord){
                if (encodeFrames.size()>0){
                    byte [] frame=encodeFrames.remove();
                    // Timestamps are milliseconds since startRecord; a frame dequeued 2500 ms in
                    // is sent as 2500 and reports progress of 2 seconds.
                    long time=System.currentTimeMillis()-timeStart;
                    DDLog.e("开始编码");
                    SoftRecorder.sendFrame(frame,time);
                    recordingStateListener.OnRecordProgress((int)(time/1000));
                }else {
                    try {
                        Thread.sleep(5);
                    }catch (Exception e){}
                }
            }
        }
    });
    private Thread scaleThread=new Thread(new Runnable() {
        @Override
        public void run() {
            while (isRecord){
                if (yuvFrames.size()>0){
                    byte[][] yuvData=yuvFrames.remove();
                    // If the encode queue already holds five buffers, the dequeued YUV frame is
                    // discarded without conversion.
                    if(encodeFrames.size()<5){
                        byte[] y=YuvTransformer.yuv420To(yuvData[0],yuvData[1],yuvData[2],yuvWidth,yuvHeight,GlobalState.YUV_FORMAT.YUV420);
                        byte[] out = null;
                        // Matching sizes skip scaling and queue the converted buffer as is.
                        if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                            out = y;
                        } else {
                            // A 4:2:0 buffer is full-size luma plus two quarter-size chroma
                            // planes, so 640x480 needs 307200 * 3 / 2 = 460800 bytes.
                            out = new byte[recordWidth * recordHeight * 3 / 2];
                            DDLog.w("开始转换 转换前："+yuvWidth+","+yuvHeight+" ; 转换后: "+recordWidth+","+recordHeight);
                            NativeRecorder.yuvScale(y,yuvWidth,yuvHeight,out,recordWidth,recordHeight,0);
                        }
                        encodeFrames.add(out);
                    }
                }else {
                    try {
                        Thread.sleep(3);
                    }catch (Exception e){}
                }
            }
        }
    });
}
