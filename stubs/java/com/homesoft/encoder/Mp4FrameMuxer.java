package com.homesoft.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

// Stands in for the bitmap2video frame muxer: one video track on MediaMuxer, frames timed by count.
public class Mp4FrameMuxer {
    private final MediaMuxer muxer;
    private final int fps;
    private int track = -1;
    private long frames;

    public Mp4FrameMuxer(String path, int fps) throws IOException {
        this.fps = fps;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void start(MediaFormat format) {
        track = muxer.addTrack(format);
        muxer.start();
    }

    public void muxVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        info.presentationTimeUs = frames++ * 1000000L / fps;
        muxer.writeSampleData(track, buffer, info);
    }

    public void release() {
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
    }
}
