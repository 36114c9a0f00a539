/*
 * Wraps one encoding session. The constructor maps the color format to a YUV_FORMAT and configures
 * the codec and the muxer, and start() starts the codec and the clock. Each encode() converts or
 * scales one frame, queues it with a timestamp measured from start, and moves any ready output
 * into the muxer. stop() sends end of stream, drains the rest and releases both the codec and the
 * muxer, so an instance cannot be restarted. The muxer track is added only when the codec reports
 * its output format.
 */
package com.drasano.idepstech.wifi.testrecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.drasano.ffmpeg.NativeRecorder;
import com.drasano.idepstech.utils.YuvTransformer;
import com.torrelin.baselib.config.GlobalState.YUV_FORMAT;
import com.torrelin.baselib.exceptions.ColorFormatNotSupportException;
import com.torrelin.baselib.utils.DDLog;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * H.264 MediaCodec encoder writing an mp4 through MediaMuxer. I420 frames are converted to the
 * encoder's color format and scaled when their size differs from the video size.
 */
public class VideoEncoder {
    /**
     * Only announced to the encoder; timestamps come from the clock, so real frame spacing follows
     * how often encode is called.
     */
    private static final int FPS = 30;
    /**
     * 10 ms: the wait for an input buffer, and for each output buffer at end of stream.
     */
    private static final long TIMEOUT_USEC = 10000;
    private final int width, height;
    private YUV_FORMAT yuvFormat;
    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Meaningful only once muxerStarted is true.
     */
    private int trackIndex;
    private boolean muxerStarted;
    private long startTime;

    public VideoEncoder(String outputPath, int width, int height, int colorFormat) throws Exception {
        // If two constants shared a value the last one would win; no match leaves yuvFormat null
        // and fails below.
        for (YUV_FORMAT format : YUV_FORMAT.values()) {
            if (format.getFormat() == colorFormat) {
                yuvFormat = format;
            }
        }
        if (yuvFormat == null) {
            throw new ColorFormatNotSupportException("");
        }
        // The encoder needs even sizes.
        this.width = width & ~1;
        // Clearing the low bit rounds down, so 1281 x 721 becomes 1280 x 720 while even sizes stay
        // the same.
        this.height = height & ~1;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Five bits per pixel per second; for example, 1280 x 720 gives 4,608,000 bit/s.
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, this.width * this.height * 5);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        // A key frame every second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Configured but not started; start() must run before the first encode.
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void start() {
        codec.start();
        startTime = System.nanoTime();
    }

    public void encode(byte[] y, byte[] u, byte[] v, int frameWidth, int frameHeight) {
        try {
            byte[] data;
            // Same size needs only a layout change. Otherwise the frame is first made I420 at its
            // own size, then scaled natively straight into the encoder's layout.
            if (frameWidth == width && frameHeight == height) {
                data = YuvTransformer.yuv420To(y, u, v, width, height, yuvFormat);
            } else {
                // Sized for the video, not the frame; for example, 1280 x 720 needs 1,382,400
                // bytes.
                data = new byte[width * height * 3 / 2];
                byte[] i420 = YuvTransformer.yuv420To(y, u, v, frameWidth, frameHeight, YUV_FORMAT.YUV420);
                // yuvScale output codes: 0 I420, 1 NV21, 2 NV12, 3 YV12.
                int type = Arrays.asList(YUV_FORMAT.YUV420, YUV_FORMAT.NV21, YUV_FORMAT.NV12, YUV_FORMAT.YV12).indexOf(yuvFormat);
                // All four YUV_FORMAT constants are in the list above, so type is always between 0
                // and 3.
                NativeRecorder.yuvScale(i420, frameWidth, frameHeight, data, width, height, type);
            }
            // If no input buffer frees up within 10 ms the frame is dropped, but ready output is
            // still drained.
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                buffer.clear();
                buffer.put(data);
                // Presentation time in microseconds since start().
                codec.queueInputBuffer(index, 0, data.length, (System.nanoTime() - startTime) / 1000, 0);
            }
            // A non-blocking drain after every frame keeps finished output from filling the codec
            // and stalling its input.
            drain(false);
        } catch (Exception e) {
            // A failed frame is logged and lost, and the recording goes on.
            DDLog.e("encode error:" + e.getMessage());
        }
    }

    public void stop() {
        try {
            // If no input buffer is free for the end-of-stream marker within 10 ms, the final
            // drain is skipped and pending output is not written; the codec is still released.
            int index = codec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, (System.nanoTime() - startTime) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            }
            // The codec is stopped before the muxer, so no more output can arrive.
            codec.stop();
            codec.release();
            // A muxer that never started, because no output format was reported, is only released;
            // calling stop on it would throw.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            DDLog.e("stop encoder error:" + e.getMessage());
        }
    }

    /**
     * Writes what the encoder has ready; at the end of stream it waits for the last buffer.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            // Two exits: TRY_AGAIN_LATER while not at end of stream, or a buffer flagged
            // END_OF_STREAM. At end of stream, TRY_AGAIN_LATER just waits again.
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_USEC : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format arrives before the first encoded frame and carries the stream setup,
                // so this is where the track can be added and the muxer started.
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is already in the format given to addTrack, so its size is
                    // zeroed to keep it out of the samples.
                    bufferInfo.size = 0;
                }
                // Samples that come before the muxer starts are dropped.
                if (bufferInfo.size > 0 && muxerStarted) {
                    muxer.writeSampleData(trackIndex, codec.getOutputBuffer(index), bufferInfo);
                }
                // Every dequeued buffer is returned, written or not, or the codec would run out of
                // output buffers.
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
