package com.drasano.idepstech;

import static org.robolectric.Shadows.shadowOf;
import static com.drasano.idepstech.MediaFixtures.*;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.LooperViewPager;
import com.torrelin.baselib.config.GlobalState;
import xyz.doikki.videoplayer.player.VideoView;
import java.time.Duration;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ZzViewerProbeTest {
    @Test
    public void viewer() throws Exception {
        setUp(); org.robolectric.shadows.ShadowLog.stream = System.out;
        long t = 1_700_000_000_000L;
        jpeg("a.jpg", t, 64, 48, 0xffff0000);
        jpeg("b.jpg", t + 2000, 64, 48, 0xff00ff00);
        jpeg("c.jpg", t + 1000, 64, 48, 0xff0000ff);
        FileManager.getInstance().scanPictures();
        waitFor(() -> GlobalState.fileProviderAuthority != null);
        ListActivity l = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("MediaGalleryToList", 2)).setup().get();
        RecyclerView rv = l.findViewById(R.id.list);
        waitFor(() -> rv.getChildCount() == 3);
        rv.getChildAt(1).findViewById(R.id.layout_main).performClick();
        Intent i = shadowOf(l).getNextStartedActivity();
        PhotoViewerLandscapeActivity p = Robolectric.buildActivity(PhotoViewerLandscapeActivity.class, i).setup().get();
        TextView idx = p.findViewById(R.id.tv_image_index), title = p.findViewById(R.id.tv_title);
        System.out.println("index " + idx.getText() + " title " + title.getText());
        LooperViewPager pager = p.findViewById(R.id.loop_viewpager);
        pager.setCurrentItem(2);
        waitFor(() -> false);
        System.out.println("index " + idx.getText() + " title " + title.getText() + " children " + pager.getChildCount());
        android.view.View page = pager.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("index color " + Integer.toHexString(idx.getCurrentTextColor()) + " bg " + p.findViewById(R.id.layout_main).getBackground());
        p.findViewById(R.id.btn_detail).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("info " + ((TextView) d.findViewById(R.id.tv_name)).getText() + " | " + ((TextView) d.findViewById(R.id.tv_size)).getText() + " video " + d.findViewById(R.id.layout_video_info).getVisibility());
        d.findViewById(R.id.btn_close).performClick();
        p.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(p).getNextStartedActivity();
        System.out.println("share " + share + " inner " + share.getParcelableExtra(Intent.EXTRA_INTENT) + " stream " + ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        p.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Phone.answerDeleteRequest(p, true);
        Intent again = shadowOf(p).getNextStartedActivity();
        System.out.println("finished " + p.isFinishing() + " reopen " + again + " pos " + (again == null ? -1 : again.getIntExtra("position", -1)) + " pics " + FileManager.getInstance().getPictureList().size());
    }

    @Test
    public void player() throws Exception {
        setUp(); org.robolectric.shadows.ShadowLog.stream = System.out;
        mp4("v.mp4", 1_700_000_000_000L, 320, 240, 40);
        FileManager.getInstance().scanVideos();
        ListActivity l = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("MediaGalleryToList", 1)).setup().get();
        RecyclerView rv = l.findViewById(R.id.list);
        waitFor(() -> rv.getChildCount() == 1);
        rv.getChildAt(0).findViewById(R.id.layout_main).performClick();
        VideoPlayer2Activity v = Robolectric.buildActivity(VideoPlayer2Activity.class, shadowOf(l).getNextStartedActivity()).setup().get();
        VideoView vv = v.findViewById(R.id.player);
        waitFor(() -> vv.isPlaying());
        System.out.println("playing " + vv.isPlaying() + " dur " + vv.getDuration() + " state " + vv.getCurrentPlayState());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("after 5s state " + vv.getCurrentPlayState() + " top " + v.findViewById(R.id.layout_main_top).getVisibility());
        v.findViewById(R.id.btn_video_info).performClick();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("info " + ((TextView) d.findViewById(R.id.tv_resolution)).getText() + " | " + ((TextView) d.findViewById(R.id.tv_duration)).getText() + " | " + ((TextView) d.findViewById(R.id.tv_bit_rate)).getText());
        d.dismiss();
        v.findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(v).getNextStartedActivity();
        System.out.println("share " + ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        v.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Phone.answerDeleteRequest(v, true);
        System.out.println("finished " + v.isFinishing() + " vids " + FileManager.getInstance().getVideoList().size());
    }
}
