/*
 * setDataSource parses the mp4 once into an array of duration, width, height and data offset,
 * which extractMetadata and getFrameAtTime read afterwards.
 */
package standin;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.Inflater;

/**
 * Host stand-in for the phone's media metadata reader: reads duration, width and height from the
 * mvhd and tkhd boxes of an mp4 (as PhoneMuxer writes them); what is not found there comes from
 * ShadowMediaMetadataRetriever. Registered for every run in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneMetadata extends ShadowMediaMetadataRetriever {
    private int[] info;
    private FileChannel channel;
    private RandomAccessFile file;

    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try {
            file = new RandomAccessFile(path, "r");
            channel = file.getChannel();
            info = read(channel, 0);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        channel = new FileInputStream(fd).getChannel();
        info = read(channel, offset);
    }

    @Implementation
    protected String extractMetadata(int key) {
        int i = key == MediaMetadataRetriever.METADATA_KEY_DURATION ? 0 : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? 1
                : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? 2 : -1;
        return info != null && i >= 0 ? String.valueOf(info[i]) : super.extractMetadata(key);
    }

    @Implementation
    protected void release() throws IOException {
        if (file != null) file.close();
    }

    /** The first frame's luma as a grey picture: the first sample (PhoneCodecs' deflated frame) inflated. */
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // Whenever the mp4 was read, timeUs and option are ignored and the first frame always
        // comes back, unlike Android, which returns a frame near timeUs chosen by option.
        if (info == null) return super.getFrameAtTime(timeUs, option);
        try {
            ByteBuffer sample = ByteBuffer.allocate((int) Math.min(channel.size() - info[3], info[1] * info[2] * 2));
            channel.read(sample, info[3]);
            Inflater inflater = new Inflater();
            inflater.setInput(sample.array());
            byte[] luma = new byte[info[1] * info[2]];
            inflater.inflate(luma);
            int[] pixels = new int[luma.length];
            for (int i = 0; i < luma.length; i++) pixels[i] = 0xff000000 | (luma[i] & 0xff) * 0x010101;
            return Bitmap.createBitmap(pixels, info[1], info[2], Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /** {duration ms, width, height, first sample's offset} from the boxes at start; null without moov. */
    static int[] read(FileChannel channel, long start) {
        try {
            int[] info = null;
            long mdat = 0;
            long pos = start, end = channel.size();
            while (pos + 8 <= end) {
                ByteBuffer head = ByteBuffer.allocate(8);
                channel.read(head, pos);
                int size = head.getInt(0);
                String type = new String(head.array(), 4, 4);
                if (size < 8) return null;
                if (type.equals("mdat")) mdat = pos + 8;
                if (type.equals("moov")) {
                    ByteBuffer moov = ByteBuffer.allocate(size);
                    channel.read(moov, pos);
                    info = new int[4];
                    for (int i = 8; i + 8 <= size; ) {
                        String box = new String(moov.array(), i + 4, 4);
                        if (box.equals("mvhd")) info[0] = (int) (moov.getInt(i + 24) * 1000L / moov.getInt(i + 20));
                        if (box.equals("tkhd")) {
                            info[1] = moov.getInt(i + 84) >>> 16;
                            info[2] = moov.getInt(i + 88) >>> 16;
                        }
                        i += box.equals("trak") ? 8 : Math.max(8, moov.getInt(i));
                    }
                }
                pos += size;
            }
            if (info != null) info[3] = (int) mdat;
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
