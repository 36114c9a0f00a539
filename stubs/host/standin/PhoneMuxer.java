package standin;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in for the phone's mp4 muxer: ShadowMediaMuxer writes each sample to the file; this
 * puts an ftyp box and an mdat header before them and, on stop, an moov box whose mvhd duration
 * (ms) comes from the samples' times and whose tkhd width and height come from the track format.
 * Registered for every run in robolectric.properties.
 */
@Implements(MediaMuxer.class)
public class PhoneMuxer extends ShadowMediaMuxer {
    private static final Map<Long, long[]> tracks = new ConcurrentHashMap<>();

    // {width, height, mdat start, samples, first us, last us}
    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        long[] t = new long[6];
        for (int i = 0; i < keys.length; i++) {
            if (MediaFormat.KEY_WIDTH.equals(keys[i])) t[0] = (Integer) values[i];
            if (MediaFormat.KEY_HEIGHT.equals(keys[i])) t[1] = (Integer) values[i];
        }
        try {
            FileOutputStream out = stream(handle);
            out.write(ByteBuffer.allocate(32).putInt(24).put("ftypisom".getBytes()).putInt(0x200)
                    .put("isomavc1".getBytes()).putInt(0).put("mdat".getBytes()).array());
            t[2] = out.getChannel().position() - 8;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // One entry is kept per muxer handle, so a second addTrack here replaces the first entry
        // and writes the file header again, unlike Android's MediaMuxer, which keeps several
        // tracks in one file.
        tracks.put(handle, t);
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buf, int offset, int size, long us, int flags) {
        long[] t = tracks.get(handle);
        if (t[3]++ == 0) t[4] = us;
        t[5] = us;
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buf, offset, size, us, flags);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        long[] t = tracks.remove(handle);
        long span = t[5] - t[4];
        int ms = (int) ((span + (t[3] > 1 ? span / (t[3] - 1) : 0)) / 1000);
        try {
            FileOutputStream out = stream(handle);
            long end = out.getChannel().position();
            out.getChannel().write(ByteBuffer.allocate(4).putInt(0, (int) (end - t[2])), t[2]);
            ByteBuffer moov = ByteBuffer.allocate(8 + 108 + 8 + 92);
            moov.putInt(moov.capacity()).put("moov".getBytes()).putInt(108).put("mvhd".getBytes()).putInt(0)
                    .putInt(0).putInt(0).putInt(1000).putInt(ms).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
            matrix(moov).put(new byte[24]).putInt(2);
            // The trak holds only a tkhd, with no mdia box or sample table, unlike Android's
            // MediaMuxer, which writes both for each track.
            moov.putInt(100).put("trak".getBytes()).putInt(92).put("tkhd".getBytes()).putInt(3)
                    .putInt(0).putInt(0).putInt(1).putInt(0).putInt(ms).put(new byte[16]);
            matrix(moov).putInt((int) t[0] << 16).putInt((int) t[1] << 16);
            out.write(moov.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMuxer.nativeStop(handle);
    }

    private static ByteBuffer matrix(ByteBuffer b) {
        return b.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
    }

    private static FileOutputStream stream(long handle) {
        Map<Long, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
        return streams.get(handle);
    }
}
