/*
 * Prepares storage and writes media files for MediaRulesTest. setUp installs the Phone classes,
 * grants write permission, drops the cached FileManager singleton and FileProvider paths so both
 * resolve against this run's storage, and then makes the media folder. setUp must run before the
 * other helpers, because they resolve paths through FileManager. jpeg and mp4 write real content
 * into that folder, and media stamps the last-modified time that the gallery ordering in
 * MediaRulesTest depends on.
 */
package com.drasano.idepstech;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.core.content.FileProvider;

import com.drasano.idepstech.utils.FileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.Deflater;

import standin.Phone;

/** Shared set-up of the media tests: the phone stand-ins, a fresh FileManager, media files. */
class MediaFixtures {

    static void setUp() {
        Phone.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileManager and FileProvider keep paths from the first run; each run has its own storage.
        ReflectionHelpers.setStaticField(FileManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        new File(FileManager.getInstance().getMEDIA_PATH()).mkdirs();
    }

    static File media(String name, long modified) {
        File file = new File(FileManager.getInstance().getMEDIA_PATH(), name);
        // Stamped after the content is written, since a later write would reset the time; on a
        // file that does not exist yet, the call has no effect.
        file.setLastModified(modified);
        return file;
    }

    static File jpeg(String name, long modified, int width, int height, int color) throws Exception {
        File file = new File(FileManager.getInstance().getMEDIA_PATH(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The Bitmap is filled with a single colour and saved as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return media(name, modified);
    }

    /** An mp4 through the phone's muxer: grey frames deflated as PhoneCodecs does, one every 100 ms. */
    static File mp4(String name, long modified, int width, int height, int frames) throws Exception {
        File file = new File(FileManager.getInstance().getMEDIA_PATH(), name);
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height));
        muxer.start();
        Deflater deflater = new Deflater();
        // One YUV 4:2:0 frame is w*h*3/2 bytes, e.g. 320x240 gives 115200; the sample buffer
        // leaves 64 spare bytes for the deflate output.
        byte[] frame = new byte[width * height * 3 / 2], sample = new byte[frame.length + 64];
        Arrays.fill(frame, (byte) 128);
        deflater.setInput(frame);
        deflater.finish();
        // The frame is compressed once, and that same sample is written for every frame.
        ByteBuffer encoded = ByteBuffer.wrap(sample, 0, deflater.deflate(sample));
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < frames; i++) {
            // Timestamps are in microseconds, so frame i sits at i*100 ms; the 25-frame file in
            // MediaRulesTest reads back with a duration of 2500.
            info.set(0, encoded.limit(), i * 100_000L, 0);
            // duplicate() gives each write its own position, so the shared buffer is never used up
            // between frames.
            muxer.writeSampleData(track, encoded.duplicate(), info);
        }
        muxer.stop();
        muxer.release();
        return media(name, modified);
    }
}
