/*
 * install sets up state that every later call here reads: answerDeleteRequest uses the mediaStore
 * it assigns, and freeSpace overwrites the StatFs entry that install first fills with
 * 4,000,000,000 bytes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Host stand-in for the phone's media side that Robolectric resets for every run: the media store
 * provider and the user's answer to its delete request, the media player's knowledge of an mp4 (its
 * duration, read as PhoneMetadata reads it) and the free space of the storage. Call install() first.
 */
public class Phone {
    public static MediaStoreStandIn mediaStore;

    public static void install() {
        freeSpace(4_000_000_000L);
        // The native graphics runtime sets up its JNI class table lazily and not thread-safely; do it
        // here on one thread before decoders (Glide's) use file descriptors on several at once.
        try (FileInputStream in = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(in.getFD());
        } catch (IOException e) {
        }
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = Uri.parse(ReflectionHelpers.getField(source, "dataSource")).getPath();
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                int[] info = PhoneMetadata.read(file.getChannel(), 0);
                return info == null ? null : new ShadowMediaPlayer.MediaInfo(info[0], 0);
            } catch (IOException e) {
                return null;
            }
        });
    }

    /** Free space on the phone's external storage. */
    public static void freeSpace(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1000, blocks, blocks);
    }

    /** The user's answer on the delete-request screen the activity launched: consent deletes the files. */
    public static void answerDeleteRequest(Activity activity, boolean consent) {
        if (consent) {
            for (Uri uri : mediaStore.askedToDelete) activity.getContentResolver().delete(uri, null, null);
        }
        mediaStore.askedToDelete.clear();
        ((ComponentActivity) activity).getActivityResultRegistry().dispatchResult(
                shadowOf(activity).getLastIntentSenderRequest().requestCode,
                consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
