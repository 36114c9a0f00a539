package standin;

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

/**
 * Host stand-in for the phone's media metadata reader: reads duration, width and height from the
 * mvhd and tkhd boxes of an mp4 (as PhoneMuxer writes them); what is not found there comes from
 * ShadowMediaMetadataRetriever. Registered for every run in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneMetadata extends ShadowMediaMetadataRetriever {
    private int[] info;

    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            info = read(file.getChannel(), 0);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        super.setDataSource(fd, offset, length);
        info = read(new FileInputStream(fd).getChannel(), offset);
    }

    @Implementation
    protected String extractMetadata(int key) {
        int i = key == MediaMetadataRetriever.METADATA_KEY_DURATION ? 0 : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ? 1
                : key == MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ? 2 : -1;
        return info != null && i >= 0 ? String.valueOf(info[i]) : super.extractMetadata(key);
    }

    /** {duration ms, width, height} from the boxes at start, or null when there is no moov. */
    static int[] read(FileChannel channel, long start) {
        try {
            int[] info = null;
            long pos = start, end = channel.size();
            while (pos + 8 <= end) {
                ByteBuffer head = ByteBuffer.allocate(8);
                channel.read(head, pos);
                int size = head.getInt(0);
                String type = new String(head.array(), 4, 4);
                if (size < 8) return null;
                if (type.equals("moov")) {
                    ByteBuffer moov = ByteBuffer.allocate(size);
                    channel.read(moov, pos);
                    info = new int[3];
                    for (int i = 8; i + 8 <= size; ) {
                        String box = new String(moov.array(), i + 4, 4);
                        if (box.equals("mvhd")) info[0] = (int) (moov.getInt(i + 24) * 1000L / moov.getInt(i + 20));
                        if (box.equals("tkhd")) {
                            info[1] = moov.getInt(i + 84) >>> 16;
                            info[2] = moov.getInt(i + 88) >>> 16;
                        }
                        i += box.equals("trak") ? 8 : moov.getInt(i);
                    }
                }
                pos += size;
            }
            return info;
        } catch (IOException e) {
            return null;
        }
    }
}
