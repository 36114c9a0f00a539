/*
 * Robolectric tests of the media gallery: the picture and video lists, the photo viewer and the
 * video player, run on files written into the media folder in setUp. setUp writes three photos
 * whose times and colours differ, so the newest-first order and each thumbnail can be told apart,
 * plus one video, then runs FileManager.init and waits for both lists and the file provider
 * authority. list opens a list through the gallery's buttons and openItem builds one straight from
 * an intent; both wait for the RecyclerView before tapping. confirmDelete taps a delete button,
 * confirms the dialog and answers the delete request, and only a yes answer removes the file.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.MediaFixtures.jpeg;
import static com.drasano.idepstech.MediaFixtures.mp4;
import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.LooperViewPager;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import standin.Phone;

/** The gallery lists, the photo viewer and the video player on files in the media folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {
    /**
     * Base time in milliseconds; the photos are placed 1 s and 2 s after it.
     */
    private static final long T = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception {
        MediaFixtures.setUp();
        // Newest first the pictures are b (green, T+2000), c (blue, T+1000), a (red, T); tests
        // rely on that order.
        jpeg("a.jpg", T, 64, 48, 0xffff0000);
        jpeg("b.jpg", T + 2000, 64, 48, 0xff00ff00);
        jpeg("c.jpg", T + 1000, 64, 48, 0xff0000ff);
        mp4("v.mp4", T, 320, 240, 40);
        FileManager.getInstance().init();
        // Share URIs are built from GlobalState.fileProviderAuthority, so the wait also covers it
        // being set.
        waitFor(() -> FileManager.getInstance().getPictureList().size() == 3 && FileManager.getInstance().getVideoList().size() == 1
                && GlobalState.fileProviderAuthority != null);
    }

    /**
     * Taps a gallery button, builds the ListActivity from the intent it started, and waits until
     * every item is laid out and the last thumbnail has a drawable.
     */
    private static ListActivity list(MediaGalleryActivity gallery, int button) throws Exception {
        gallery.findViewById(button).performClick();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
        RecyclerView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getItemCount() && thumb(grid, grid.getChildCount() - 1) != null);
        return list;
    }

    /** Opens list type 2 (pictures) or 1 (videos) and taps the item at that position. */
    private static <T extends Activity> T openItem(int type, int count, int position, Class<T> viewer) throws Exception {
        // Type goes in the "MediaGalleryToList" extra; the wait needs count laid-out children
        // before the tap at position, and the viewer is built from the intent the tap starts.
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("MediaGalleryToList", type)).setup().get();
        RecyclerView grid = list.findViewById(R.id.list);
        waitFor(() -> grid.getChildCount() == count);
        grid.getChildAt(position).findViewById(R.id.layout_main).performClick();
        return Robolectric.buildActivity(viewer, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private static Object thumb(RecyclerView grid, int i) {
        // Null until the thumbnail has loaded, which list uses to wait.
        return ((ImageView) grid.getChildAt(i).findViewById(R.id.img_thumbnail)).getDrawable();
    }

    private static int thumbColor(RecyclerView grid, int i) {
        Bitmap b = ((BitmapDrawable) thumb(grid, i)).getBitmap();
        // The centre pixel gives the thumbnail's colour.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static String info(RecyclerView grid, int i) {
        return ((TextView) grid.getChildAt(i).findViewById(R.id.tv_info)).getText().toString();
    }

    private static void confirmDelete(Activity a, int button, boolean consent) {
        a.findViewById(button).performClick();
        // btn_right is the confirm button; Phone.answerDeleteRequest then gives or refuses consent
        // for the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Phone.answerDeleteRequest(a, consent);
    }

    @Test
    public void listsNewestFirstDeleteOnConsent() throws Exception {
        MediaGalleryActivity gallery = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        ListActivity pictures = list(gallery, R.id.btn_media_picture);
        RecyclerView grid = pictures.findViewById(R.id.list);
        // The picture grid has 5 columns.
        assertEquals(5, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Item 0 is b and item 2 is a, so their time texts differ by 2 seconds.
        assertEquals("2023-11-14 22:13:22", info(grid, 0));
        assertEquals("2023-11-14 22:13:20", info(grid, 2));
        // Green 255 within 8 at index 0 shows b is first, blue at index 1 shows c second.
        assertEquals(255, Color.green(thumbColor(grid, 0)), 8);
        assertEquals(255, Color.blue(thumbColor(grid, 1)), 8);

        // In select mode the tap marks b, and btn_detail acts as the delete button.
        pictures.findViewById(R.id.btn_select).performClick();
        grid.getChildAt(0).findViewById(R.id.layout_main).performClick();
        // Refused consent keeps b.jpg and the count at 3; consent then deletes it and the grid
        // drops to 2 with c first.
        confirmDelete(pictures, R.id.btn_detail, false);
        assertTrue(new File(FileManager.getInstance().getMEDIA_PATH(), "b.jpg").exists());
        assertEquals(3, FileManager.getInstance().getPictureList().size());
        confirmDelete(pictures, R.id.btn_detail, true);
        assertFalse(new File(FileManager.getInstance().getMEDIA_PATH(), "b.jpg").exists());
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("2023-11-14 22:13:21", info(grid, 0));

        ListActivity videos = list(gallery, R.id.btn_media_video);
        RecyclerView videoGrid = videos.findViewById(R.id.list);
        // Video info is minutes and seconds of the duration.
        assertEquals("00:04", info(videoGrid, 0));
        // The thumbnail is a frame of the video, exactly grey 0xff808080.
        assertEquals("grey frame of the recording", 0xff808080, thumbColor(videoGrid, 0));
        // The empty image stays hidden while the list has items and shows once the last video is
        // deleted.
        assertEquals(View.GONE, videos.findViewById(R.id.img_none).getVisibility());
        videos.findViewById(R.id.btn_select).performClick();
        videoGrid.getChildAt(0).findViewById(R.id.layout_main).performClick();
        confirmDelete(videos, R.id.btn_detail, true);
        assertFalse(new File(FileManager.getInstance().getMEDIA_PATH(), "v.mp4").exists());
        assertEquals(View.VISIBLE, videos.findViewById(R.id.img_none).getVisibility());
    }

    @Test
    public void photoViewer() throws Exception {
        // Position 1 is c; the index is 1-based, so it reads "2/3".
        PhotoViewerLandscapeActivity viewer = openItem(2, 3, 1, PhotoViewerLandscapeActivity.class);
        TextView index = viewer.findViewById(R.id.tv_image_index);
        TextView title = viewer.findViewById(R.id.tv_title);
        assertEquals("2/3", index.getText().toString());
        assertEquals("2023-11-14 22:13:21", title.getText().toString());
        ((LooperViewPager) viewer.findViewById(R.id.loop_viewpager)).setCurrentItem(2);
        waitFor(() -> index.getText().toString().equals("3/3"));
        assertEquals("2023-11-14 22:13:20", title.getText().toString());

        // Each tap toggles the index colour, white then black; idling 500 ms lets the change
        // finish.
        WifiTests.tap(((LooperViewPager) viewer.findViewById(R.id.loop_viewpager)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0xffffffff, index.getCurrentTextColor());
        WifiTests.tap(((LooperViewPager) viewer.findViewById(R.id.loop_viewpager)).getChildAt(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0xff000000, index.getCurrentTextColor());

        viewer.findViewById(R.id.btn_detail).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // The details dialog shows the name without its extension and hides the video info for
        // photos.
        assertEquals("a", ((TextView) details.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.layout_video_info).getVisibility());
        details.findViewById(R.id.btn_close).performClick();

        viewer.findViewById(R.id.btn_share).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + GlobalState.fileProviderAuthority + "/external/DCIM/DEPSTECH/a.jpg", shared.toString());
        // The content URI opens through the file provider and yields as many bytes as the file
        // has.
        assertEquals(new File(FileManager.getInstance().getMEDIA_PATH(), "a.jpg").length(),
                viewer.getContentResolver().openInputStream(shared).available());

        // Confirmed delete finishes the viewer, removes a.jpg and starts an activity with position
        // 1.
        confirmDelete(viewer, R.id.btn_delete, true);
        assertTrue(viewer.isFinishing());
        assertFalse(new File(FileManager.getInstance().getMEDIA_PATH(), "a.jpg").exists());
        assertEquals(1, shadowOf(viewer).getNextStartedActivity().getIntExtra("position", -1));
        assertEquals(2, FileManager.getInstance().getPictureList().size());
    }

    @Test
    public void videoPlayer() throws Exception {
        VideoPlayer2Activity player = openItem(1, 1, 0, VideoPlayer2Activity.class);
        xyz.doikki.videoplayer.player.VideoView view = player.findViewById(R.id.player);
        // Waits for playback to begin; the video lasts 4000 ms.
        waitFor(view::isPlaying);
        assertEquals(4000, view.getDuration());
        // Idling 5 s runs past the end, so playback completes and the top bar is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(xyz.doikki.videoplayer.player.VideoView.STATE_PLAYBACK_COMPLETED, view.getCurrentPlayState());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_main_top).getVisibility());

        player.findViewById(R.id.btn_video_info).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // Details give the size as width x height and the duration as minutes and seconds.
        assertEquals("320x240", ((TextView) details.findViewById(R.id.tv_resolution)).getText().toString());
        assertEquals("00:04", ((TextView) details.findViewById(R.id.tv_duration)).getText().toString());
        details.dismiss();

        player.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The shared video URI ends with the media folder path and file name.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/DCIM/DEPSTECH/v.mp4"));

        // Confirmed delete finishes the player and leaves the video list empty.
        confirmDelete(player, R.id.btn_delete, true);
        assertTrue(player.isFinishing());
        assertTrue(FileManager.getInstance().getVideoList().isEmpty());
        assertFalse(new File(FileManager.getInstance().getMEDIA_PATH(), "v.mp4").exists());
    }
}
