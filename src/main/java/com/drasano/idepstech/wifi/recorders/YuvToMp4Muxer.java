/*
 * Records decoded video frames into an MP4 file through an H.264 MediaCodec encoder and a
 * MediaMuxer. startRecord configures and starts both (init), then launches a background encode
 * thread. addYuvData feeds planar frames into a queue that holds at most five and reports elapsed
 * seconds to the listener. The encode thread takes frames from that queue, converts or scales them
 * into the encoder's color format, queues them as input and drains encoded output into the muxer.
 * finish raises the end flag, waits for the thread and then stops and releases codec and muxer;
 * the volatile flags, tempYuv and the queues are the state shared between the calling thread and
 * the encode thread.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.YuvTransformer;
import com.drasano.yuv.YuvUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class YuvToMp4Muxer implements IRecorder {
    private final String TAG = "ddlog";
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;
    private final String FORMAT = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Even-rounded copy of the requested size (see startRecord); it is the target size whenever
     * incoming frames must be scaled.
     */
    private int recordWidth;//录制的宽高
    private int recordHeight;
    /**
     * Last frame removed by the encode loop; finish re-queues it so the loop has an item on which
     * to send end-of-stream.
     */
    private volatile byte[][] tempYuv;
    /**
     * Size of the most recently accepted frame, written by the producer and read by the encode
     * thread; it is one value for the whole queue, not stored per frame.
     */
    private int yuvWidth;
    private int yuvHeight;

    /**
     * Set only by finish; the encode loop checks it once it holds an input buffer and then queues
     * end-of-stream instead of pixel data.
     */
    private volatile boolean isEnd = false;

    private final int FPS = 30;

    /**
     * Becomes true in drainEncoder when the encoder first reports its output format; it gates
     * sample writes and muxer.stop.
     */
    private boolean mMuxerStarted;
    private int mTrackIndex;
    /**
     * Loop condition of the encode thread; cleared by the loop after end-of-stream, or by finish
     * when no frame was ever taken or after its one-second wait.
     */
    private volatile boolean isRunning;
    /**
     * Microseconds to wait for an encoder input buffer; drainEncoder uses its own zero timeout
     * instead.
     */
    final int TIMEOUT_USEC = 1500;
    private YuvUtils yuvConverter;

    private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<>();
    /**
     * Each element is {y, u, v} plane arrays.
     */
    private volatile Queue<byte[][]> yuvFrames = new LinkedBlockingQueue<>();

    /**
     * Whole seconds since timeBegin, last value sent to the listener.
     */
    private int recordTime = 0;
    private OnRecordingStateListener recordingStateListener;
    private long timeBegin;



    public YuvToMp4Muxer() {
    }

    /**
     * Odd sizes are rounded down before configuring the encoder, e.g. 641x481 becomes 640x480. The
     * bit rate is width*height*5, so 640x480 gives 1,536,000 bits per second, with a key frame
     * every second at 30 fps.
     */
    private void init(String videoPath, int width, int height) throws Exception {
        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
        //必须是2的整数倍
        if ((width & 1) == 1) {
            width--;
        }
        if ((height & 1) == 1) {
            height--;
        }
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);
        int colorFormat = GlobalState.supportFormat.getFormat();
        // A color format of -1 means the chosen YUV format has no encoder equivalent; the encoder
        // already created is released by startRecord's catch.
        if (colorFormat == -1) {
            throw new ColorFormatNotSupportException("");
        }
        yuvConverter = new YuvUtils();
        // On Android R and later the videoPath argument is not used: the file gets a time-based
        // name in the media directory; FileManager.videoPath records the path actually used in
        // both branches.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String videoName = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator + videoName;
            mediaMuxer = new MediaMuxer(FileManager.videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            FileManager.videoPath = videoPath;
            mediaMuxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // 创建一个视频格式
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(FORMAT, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);    // 设置颜色格式
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);    // 设置比特率
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);// 设置帧率
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);// 设置关键帧间隔
        // configure must precede start; after start the encoder accepts input buffers.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        Log.e(TAG, "初始化编码器 colorFormat :" + colorFormat);
    }


    @Override
    public void startRecord(String videoPath, int width, int height, OnRecordingStateListener recordingStateListener) throws Exception {
        // Frames are built at the even size the encoder is configured with.
        this.recordWidth = width & ~1;
        this.recordHeight = height & ~1;
        this.recordingStateListener = recordingStateListener;
        // Counters and flags are reset so a recorder object can be started again after finish.
        recordTime = 0;
        mMuxerStarted = false;
        isEnd = false;
        // The codec must be started before the encode thread begins dequeuing buffers from it. An
        // encoder or muxer made before a failure in init is released.
        try {
            init(videoPath, width, height);
        } catch (Exception e) {
            if (mediaCodec != null) mediaCodec.release();
            if (mediaMuxer != null) mediaMuxer.release();
            throw e;
        }
        encode();
        // Progress is measured from this point, while presentation times use the encode thread's
        // own start time.
        timeBegin = System.nanoTime();
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        try {
            if (frames.size() < 5) {
                frames.add(bitmap);
            }
        } catch (Exception e) {
            DDLog.e("添加图片错误；" + e.getMessage());
        }
    }

    @Override
    public void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        try {
            // With five frames waiting, the new frame is dropped, but progress below is still
            // reported.
            if (yuvFrames.size() < 5) {
                this.yuvWidth = width;
                this.yuvHeight = height;
                yuvFrames.add(new byte[][]{y, u, v});
            }
            // Nanoseconds divided by 1000 and then by 1,000,000 give whole seconds, e.g.
            // 2,500,000,000 ns becomes 2; the listener is called once each time this number
            // changes.
            int time = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000000);
            if (recordingStateListener != null && time != recordTime) {
                recordingStateListener.OnRecordProgress(time);
                recordTime = time;
            }
        } catch (Exception e) {

        }
    }


    @Override
    public void endRecord() {
        finish();
    }

    private Thread encodeThread;

    public void encode() {
        // Set before the thread starts, so a finish right after start still stops it.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    int inputIndex;
                    ByteBuffer inputBuffer;
                    ByteBuffer[] inputBuffers = null;
                    // On API 21 and earlier input buffers come from the array fetched once here;
                    // later versions ask per index.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    // Presentation times start near zero at thread start and follow wall time, so
                    // gaps between frames appear in the timestamps.
                    long startWhen = System.nanoTime();
                    while (isRunning) {
                        if (yuvFrames.size() > 0) {
                            tempYuv = yuvFrames.remove();
                            DDLog.e("yuv width:" + yuvWidth + ",yuv height:" + yuvHeight);
                            byte[] scaledYuv;
                            // Frames already at the record size are converted straight to the
                            // encoder format. Other sizes are converted to I420 and scaled
                            // natively into a recordWidth*recordHeight*3/2 buffer, e.g. 640x480
                            // needs 460,800 bytes, with getYuvType giving the output layout.
                            if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                                scaledYuv = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.supportFormat);
                            } else {
                                byte[] yuv420Buffer = YuvTransformer.yuv420To(tempYuv[0], tempYuv[1], tempYuv[2], yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                                scaledYuv = new byte[recordWidth * recordHeight * 3 / 2];
                                DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                                NativeRecorder.yuvScale(yuv420Buffer, yuvWidth, yuvHeight, scaledYuv, recordWidth, recordHeight, getYuvType());
                            }
                            if (scaledYuv != null) {
                                // If no input buffer frees up within 1.5 ms, this frame is lost,
                                // since it was already removed from the queue.
                                inputIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                                if (inputIndex >= 0) {
                                    long presentationTimeUs = (System.nanoTime() - startWhen) / 1000;
                                    DDLog.e("pts:" + presentationTimeUs);
                                    // End-of-stream is sent as an empty buffer; the frame's pixels
                                    // are ignored, drainEncoder is told to wait for end-of-stream
                                    // output, and the loop then exits because isRunning is false.
                                    if (isEnd) {
                                        mediaCodec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                        isRunning = false;
                                        drainEncoder(true, bufferInfo);
                                        continue;
                                    }
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[inputIndex];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                                    }
                                    // clear resets position to zero so the frame is written from
                                    // the buffer start; a buffer smaller than the frame makes put
                                    // throw, which ends the thread through the catch below.
                                    inputBuffer.clear();
                                    inputBuffer.put(scaledYuv);
                                    mediaCodec.queueInputBuffer(inputIndex, 0, scaledYuv.length, presentationTimeUs, 0);
                                    // A non-blocking drain after each frame moves whatever output
                                    // is ready into the muxer.
                                    drainEncoder(false, bufferInfo);
                                } else {
                                    DDLog.e("input buffer not available");
                                }

                            }

                        } else {
                            // Short sleep polls the queue without spinning the CPU.
                            Thread.sleep(2);
                        }
                    }
                } catch (Exception e) {
                    DDLog.w("编码错误:" + e.getMessage());
                    // Encoding has stopped: the listener is told, as for any recording error.
                    if (recordingStateListener != null) recordingStateListener.onError(e.toString());
                }
            }
        });
        encodeThread.start();
    }

    /**
     * Pulls encoded output with a zero timeout. In normal mode it returns at the first
     * try-again-later; in end-of-stream mode it keeps spinning until a buffer flagged
     * end-of-stream arrives. Any exception is logged and ends only this drain.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo mBufferInfo) {
        try {
            final int TIMEOUT_USEC = 0;
            ByteBuffer outputBuffer;
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            if (endOfStream) {
                mediaCodec.signalEndOfInputStream();
            }
            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer gets its single track from the first format change; a second one
                    // throws and ends the drain.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        outputBuffer = encoderOutputBuffers[encoderStatus];
                    } else {
                        outputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (outputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }
                    // Codec config data is not written as a sample; setting size to zero skips the
                    // write but still releases the buffer.
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        mBufferInfo.size = 0;
                    }
                    if (mBufferInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        // Position and limit restrict the write to the valid bytes, e.g. offset 0
                        // and size 4096 expose bytes 0 to 4095.
                        outputBuffer.position(mBufferInfo.offset);
                        outputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                        try {
                            mediaMuxer.writeSampleData(mTrackIndex, outputBuffer, mBufferInfo);
                        } catch (Exception e) {
                            DDLog.e("编码错误2:" + e.getMessage());
                            Log.e(TAG, "Too many frames");
                        }
                    }
                    // The buffer is released before the end-of-stream check, so it is returned to
                    // the codec on every path.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                            break;
                        } else {
                            Log.e(TAG, "end of stream reached");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DDLog.e("编码错误1:" + e.getMessage());
        }
    }


    public void finish() {
        // Runs only while recording, so a second call does nothing once isRunning is false.
        if (isRunning) {
            // The encode loop sends end-of-stream with the next frame (the last one again when none
            // is queued), drains the encoder and stops; with no frame at all it stops at once.
            isEnd = true;
            // With no frame ever taken there is nothing to carry end-of-stream, so the loop is
            // simply stopped; otherwise an empty queue gets the last frame again.
            if (tempYuv == null) isRunning = false;
            else if (yuvFrames.isEmpty()) yuvFrames.add(tempYuv);
            try {
                DDLog.e("stop encode");
                // Wait for the encode thread to exit so no codec or muxer call is in flight while
                // they are stopped and released. A loop that got no input buffer for the
                // end-of-stream is stopped after a second.
                encodeThread.join(1000);
                // After one second the loop is forced out; the second, unbounded join waits for
                // its current iteration to finish.
                isRunning = false;
                encodeThread.join();
            } catch (Exception e) {
            }
            DDLog.e("释放编码器");
            if (mediaCodec != null) {
                try {
                    DDLog.e("释放编码器0");
                    // On one device model matched by Build.MODEL the codec is neither stopped nor
                    // released, only dropped.
                    if (!"Redmi Note 8".equals(Build.MODEL)) {
                        DDLog.e("释放编码器0.5");
                        mediaCodec.stop();
                        DDLog.e("释放编码器1");
                        mediaCodec.release();
                    }
                    DDLog.e("释放编码器2");
                    mediaCodec = null;
                } catch (Exception e) {
                    DDLog.e("释放编码器错误1:" + e.getMessage());
                }
            }
            DDLog.e("释放混合器");
            if (mediaMuxer != null) {
                try {
                    // Stopping a muxer that never started throws, and it only starts once the
                    // encoder reports its output format. It is released either way.
                    if (mMuxerStarted) {
                        DDLog.e("释放混合器1");
                        mediaMuxer.stop();
                        DDLog.e("释放混合器2");
                    }
                    mediaMuxer.release();

                } catch (Exception e) {
                    DDLog.e("释放编码器错误2:" + e.getMessage());
                }
            }
            // Progress is reset so getRecordTime reads 0 after recording ends.
            recordTime = 0;
            Log.e(TAG, "录制结束");
        }

    }

    /**
     * Copies the bitmap pixels and converts them into a width*height*3/2 buffer in the configured
     * YUV layout, e.g. 640x480 gives 460,800 bytes; any exception yields null.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] argbData = buffer.array();
            byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            switch (GlobalState.supportFormat) {
                case YUV420:
                    yuvConverter.rgbToI420(argbData, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(argbData, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case NV12:
                    yuvConverter.rgbToNV12(argbData, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(argbData, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
            }
            return yuv;
        } catch (Exception e) {
            return null;
        }
    }


    // yuvScale 的格式参数：0 :I420,1: NV21，2 ：NV12，3： YV12
    private int getYuvType() {
        switch (GlobalState.supportFormat) {
            case YUV420:
                return 0;
            case NV21:
                return 1;
            case NV12:
                return 2;
            case YV12:
                return 3;
            default:
                return 0;
        }
    }

    @Override
    public int getRecordTime() {
        return recordTime;
    }
}
