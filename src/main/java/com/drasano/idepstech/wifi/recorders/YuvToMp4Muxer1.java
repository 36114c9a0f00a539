/*
 * Records a video from YUV frames that arrive on another thread, encoding them with an H.264
 * MediaCodec and writing the output through an Mp4FrameMuxer. startRecord runs init to configure
 * and start the encoder and create the muxer, then starts the encode thread. addYuvData only
 * replaces the single latest frame, so at each tick of about 33 ms the thread encodes whatever
 * frame is current, the same one again if none has arrived. finish asks the loop to queue
 * end-of-stream and drain, waits for the thread, then releases the codec and the muxer. The
 * volatile fields curFrame, isRunning and isEnd are the state shared between caller and encode
 * thread.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.homesoft.encoder.Mp4FrameMuxer;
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

public class YuvToMp4Muxer1 implements IRecorder {

    private final String TAG = "ddlog";
    private final String FORMAT = MediaFormat.MIMETYPE_VIDEO_AVC;

    private int mTrackIndex;
    /**
     * Set once the encoder reports its output format and the muxer is started; encoded data before
     * that point is an error in drainEncoder.
     */
    private boolean mMuxerStarted;
    private Mp4FrameMuxer mp4FrameMuxer;
    private OnRecordingStateListener recordingStateListener;
    /**
     * Set by finish so that the encode loop sends an end-of-stream buffer instead of frame data on
     * its next pass.
     */
    private volatile boolean isEnd = false;

    private final int FPS = 30;  //视频的帧数
    /**
     * MediaCodec takes dequeue timeouts in microseconds, so an input buffer is awaited for 1.5 ms
     * at most.
     */
    final int TIMEOUT_USEC = 1500;

    private MediaCodec mediaCodec;
    /**
     * addBitmap keeps this queue at five bitmaps or fewer; a bitmap offered when it is full is
     * dropped.
     */
    private volatile Queue<Bitmap> frames = new LinkedBlockingQueue<Bitmap>();
    private Thread encodeThread;

    /**
     * Holds only the newest frame; each addYuvData call replaces it, and the encode thread does
     * not clear it after use.
     */
    private volatile Frame curFrame;

    /**
     * Taken from System.nanoTime after the encode thread starts, and used by addYuvData to count
     * elapsed whole seconds.
     */
    private long timeBegin;
    private int recordTime = 0;
    /**
     * Milliseconds per frame from integer division, 1000 / 30 = 33, used to pace the encode loop.
     */
    private long oneFrameInterval = 0;
    private YuvUtils yuvConverter;
    /**
     * Target size for the encoder, always even; frames of any other size are scaled to it.
     */
    private int recordWidth;
    private int recordHeight;

    private int yuvWidth;
    private int yuvHeight;

    /**
     * Rounds the size down to even values, creates and starts the encoder with the configured
     * color format, chooses the output path and builds the muxer. It throws if the encoder cannot
     * be created or the color format is unsupported.
     */
    private void init(String videoPath, int width, int height) throws Exception {

        DDLog.i("录像分辨率:" + width + "x" + height);
        DDLog.i("录像yuv 格式:" + GlobalState.supportFormat.name());
        // 4:2:0 chroma is halved in both directions, so odd sizes are rounded down, e.g. 1281x721
        // becomes 1280x720, as startRecord does for recordWidth and recordHeight.
        if ((width & 1) == 1) {
            width--;
        }
        if ((height & 1) == 1) {
            height--;
        }
        mediaCodec = MediaCodec.createEncoderByType(FORMAT);

        int colorFormat = GlobalState.supportFormat.getFormat();

        // A color format of -1 means no encoder input format was found, so recording cannot start.
        if (colorFormat == -1) {
            throw new ColorFormatNotSupportException("");
        }

        yuvConverter = new YuvUtils();

        // From Android R onwards the caller's path is not used; the file gets a name from the
        // current time inside the app's media directory. On older versions the given path is used.
        // Either way the result is stored in FileManager.videoPath.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            String fileName = FormatUtil.formatCurTime() + ".mp4";
            FileManager.videoPath = FileManager.getInstance().getMEDIA_PATH() + File.separator + fileName;
        } else {
            FileManager.videoPath = videoPath;
        }
        MediaFormat format = MediaFormat.createVideoFormat(FORMAT,
                width,
                height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                colorFormat);

        // Bit rate grows with pixel count, e.g. 1280 x 720 x 5 = 4,608,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);

        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);

        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mediaCodec.configure(format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);

        mediaCodec.start();

        oneFrameInterval = 1000 / FPS;

        // The muxer only gets its track format later, when drainEncoder sees
        // INFO_OUTPUT_FORMAT_CHANGED and calls start.
        mp4FrameMuxer = new Mp4FrameMuxer(FileManager.videoPath, FPS

        );
        Log.e(TAG, "初始化编码器 colorFormat :"+colorFormat);
    }

    /**
     * 录制开始
     *
     * @throws Exception
     */
    @Override
    public void startRecord(String videoPath, int width, int height, OnRecordingStateListener stateListener) throws Exception {
        // Clearing the low bit makes the size even, e.g. 1921 & ~1 = 1920, matching the size init
        // gives the encoder.
        recordWidth = width & ~1;
        recordHeight = height & ~1;
        recordingStateListener = stateListener;
        recordTime = 0;
        mMuxerStarted = false;
        isEnd = false;
        // init must run before encode because the encode thread uses mediaCodec and the muxer
        // right away. timeBegin is set afterwards, so progress counts from here. An encoder made
        // before a failure in init is released.
        try {
            init(videoPath, width, height);
        } catch (Exception e) {
            if (mediaCodec != null) mediaCodec.release();
            throw e;
        }
        encode();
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

    /**
     * 随时添加新数据
     *
     * @param width  输入YUV数据的宽高
     * @param height
     */
    @Override
    public void addYuvData(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
        try {
            curFrame = new Frame(yuvY, yuvU, yuvV,width,height);
            // Nanoseconds divided by 1000 and then by 1,000,000 give whole seconds since recording
            // began, e.g. 2,500,000,000 ns gives 2.
            int newTime = (int) ((System.nanoTime() - timeBegin) / 1000 / 1000000);
            // The listener hears only when the whole-second count changes, so once per second
            // rather than once per frame.
            if (recordingStateListener != null && newTime != recordTime) {
                recordingStateListener.OnRecordProgress(newTime);
                recordTime = newTime;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void endRecord() {
        //释放
        finish();
    }

    //启动编码线程
    public void encode() {
        // Set before the thread starts so that its loop condition already holds when run begins.
        isRunning = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
                    ByteBuffer[] inputBuffers = null;
                    // Up to Lollipop the codec's buffer array is fetched once and indexed by
                    // buffer id; later versions ask for each buffer by id.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        inputBuffers = mediaCodec.getInputBuffers();
                    }
                    // Start point for presentation times, so the first encoded frame has a
                    // timestamp near zero.
                    long begin = System.nanoTime();
                    while (isRunning) {
                        // One read of the frame, so size and planes come from the same one.
                        Frame curFrame = YuvToMp4Muxer1.this.curFrame;
                        if (curFrame == null) {
                            Thread.sleep(2);
                            continue;
                        }
                        byte[] input;

                        yuvWidth = curFrame.width;
                        yuvHeight = curFrame.height;
                        long start = System.currentTimeMillis();

                        // A frame already at the record size is converted straight into the
                        // encoder's format. Any other size is first made into I420, then scaled
                        // natively into a buffer of width x height x 3 / 2 bytes in the format
                        // getYuvType names, e.g. 1280 x 720 gives 1,382,400 bytes.
                        if (yuvWidth == recordWidth && yuvHeight == recordHeight) {
                            input = YuvTransformer.yuv420To(curFrame.yuvY, curFrame.yuvU, curFrame.yuvV, yuvWidth, yuvHeight, GlobalState.supportFormat);
                        } else {
                            byte[] src = YuvTransformer.yuv420To(curFrame.yuvY, curFrame.yuvU, curFrame.yuvV, yuvWidth, yuvHeight, GlobalState.YUV_FORMAT.YUV420);
                            input = new byte[recordWidth * recordHeight * 3 / 2];
                            DDLog.w("开始转换 转换前：" + yuvWidth + "," + yuvHeight + " ; 转换后: " + recordWidth + "," + recordHeight);
                            NativeRecorder.yuvScale(src, yuvWidth, yuvHeight, input, recordWidth, recordHeight, getYuvType());
                        }

                        if (input != null) {
                            // When no input buffer frees up within the timeout, this tick's frame
                            // is skipped and only a log line records it.
                            int inputId = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
                            if (inputId >= 0) {
                                // Presentation time in microseconds, taken from wall time since
                                // the loop began, not from a frame counter.
                                long pts = (System.nanoTime() - begin) / 1000;
                                DDLog.e("pts:" + (pts));
                                // The end-of-stream buffer carries no data; clearing isRunning
                                // makes this the last pass of the loop after the final drain.
                                if (isEnd) {
                                    mediaCodec.queueInputBuffer(inputId,
                                            0,
                                            0,
                                            pts,
                                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    isRunning = false;
                                    drainEncoder(true, mInfo);

                                } else {
                                    ByteBuffer inputBuffer;
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                                        inputBuffer = inputBuffers[inputId];
                                    } else {
                                        inputBuffer = mediaCodec.getInputBuffer(inputId);
                                    }
                                    // Clearing resets position and limit so the frame is written
                                    // from offset zero.
                                    inputBuffer.clear();

                                    inputBuffer.put(input);

                                    mediaCodec.queueInputBuffer(inputId,
                                            0,
                                            input.length,
                                            pts,
                                            0);
                                    // Output is drained after every input so the encoder's output
                                    // buffers do not fill up and block further input.
                                    drainEncoder(false, mInfo);
                                }
                            } else {
                                DDLog.e("输入数据不可用");
                            }
                        }
                        long realSpendTime = System.currentTimeMillis() - start;

                        // Sleeps for the rest of the frame slot, e.g. a 10 ms conversion leaves a
                        // 23 ms sleep, which holds the loop near 30 frames per second.
                        if (realSpendTime < oneFrameInterval) {
                            try {
                                Thread.sleep(oneFrameInterval - realSpendTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    DDLog.w("编码错误:" + e.getMessage());
                }
            }
        });
        encodeThread.start();
    }

    /**
     * Pulls every ready output buffer without blocking and hands the encoded data to the muxer.
     * With endOfStream false it returns as soon as the codec has no more output; with true it
     * keeps polling until a buffer flagged end-of-stream is seen. Exceptions, including the
     * "format changed twice" and "muxer hasn't started" checks, are caught and logged here.
     */
    private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo mInfo) {
        try {
            ByteBuffer[] encoderOutputBuffers = null;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                encoderOutputBuffers = mediaCodec.getOutputBuffers();
            }
            if (endOfStream) {
                mediaCodec.signalEndOfInputStream();
            }

            while (true) {
                int encoderStatus = mediaCodec.dequeueOutputBuffer(mInfo, 0);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        break;
                    } else {
                        Log.e(TAG, "no output available, spinning to await EOS");
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer can be started only once, so a second format change is treated as
                    // an error.
                    if (mMuxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }
                    mp4FrameMuxer.start(mediaCodec.getOutputFormat());
                    mMuxerStarted = true;
                } else if (encoderStatus < 0) {
                    Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else {
                    ByteBuffer encoderOutputBuffer;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                        encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                    } else {
                        encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
                    }
                    if (encoderOutputBuffer == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec config data is not written as a frame; its size is set to zero so it
                    // is skipped below, and the muxer gets that configuration from the output
                    // format instead.
                    if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.e(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        mInfo.size = 0;
                    }

                    if (mInfo.size != 0) {
                        if (!mMuxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }
                        try {
                            mp4FrameMuxer.muxVideoFrame(encoderOutputBuffer, mInfo);
                        } catch (Exception e) {
                            DDLog.e("编码错误2:" + e.getMessage());
                        }
                    }

                    // Each dequeued buffer must go back to the codec, whether written or not, or
                    // the codec runs out of output buffers.
                    mediaCodec.releaseOutputBuffer(encoderStatus, false);

                    // Either way the loop ends once the end-of-stream buffer has been handled.
                    if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (!endOfStream) {
                            Log.e(TAG, "reached end of stream unexpectedly");
                            break;      // out of while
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

    private volatile boolean isRunning = false;

    /**
     * Does nothing unless the encode thread is running, so a second call does nothing. The join
     * must come before stop and release because the thread uses the codec until its loop ends.
     */
    public void finish() {
        if (isRunning) {
            // With a frame in hand the encode loop sends end-of-stream, drains the encoder and
            // stops; without one it stops at once.
            if (curFrame != null) isEnd = true;
            else isRunning = false;
            try {
                DDLog.e("stop encode");
                encodeThread.join();
            } catch (Exception e) {
            }

            DDLog.e("释放编码器");
            if (mediaCodec != null) {
                try {
                    DDLog.e("释放编码器0");
                    // On one device model stop and release are skipped, but the reference is still
                    // cleared.
                    if(!"Redmi Note 8".equals(Build.MODEL)){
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
            try {
                mp4FrameMuxer.release();
            } catch (Exception e) {
                DDLog.e("释放编码器错误2:" + e.getMessage());
            }

            // Resets the progress value that getRecordTime reports.
            recordTime = 0;
            Log.e(TAG, "录制结束");
        }
    }

    /**
     * Copies the bitmap's pixels into a byte array and converts them into a YUV buffer of width x
     * height x 3 / 2 bytes, e.g. 640 x 480 gives 460,800 bytes, laid out in the configured format.
     * It returns null if the conversion throws.
     */
    private byte[] bitmapToYuv(Bitmap bitmap) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(buffer);
            byte[] arr = buffer.array();
            byte[] yuv = new byte[bitmap.getWidth() * bitmap.getHeight() * 3 / 2];
            // A format not listed here leaves the output buffer all zeros.
            switch (GlobalState.supportFormat) {
                case NV12:
                    yuvConverter.rgbToNV12(arr, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case NV21:
                    yuvConverter.rgbToNV21(arr, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case YUV420:
                    yuvConverter.rgbToI420(arr, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
                case YV12:
                    yuvConverter.rgbToYV12(arr, bitmap.getWidth(), bitmap.getHeight(), yuv);
                    break;
            }
            return yuv;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public int getRecordTime() {
        return recordTime;
    }

    /**
     * Maps the configured format to the integer code passed to NativeRecorder.yuvScale; a format
     * not listed gives 0.
     */
    private int getYuvType() {
        switch (GlobalState.supportFormat) {
            case NV12:
                return 2;
            case NV21:
                return 1;
            case YUV420:
                return 0;
            case YV12:
                return 3;
        }
        return 0;
    }

    /**
     * Bundles the three planes with their size so that one volatile write publishes them together,
     * and the encode thread reads them from a single snapshot.
     */
    private class Frame {
        byte[] yuvY;
        byte[] yuvU;
        byte[] yuvV;
        int width;
        int height;

        public Frame(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
            this.yuvY = yuvY;
            this.yuvU = yuvU;
            this.yuvV = yuvV;
            this.width = width;
            this.height = height;
        }
    }

}
