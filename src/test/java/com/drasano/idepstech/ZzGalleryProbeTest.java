package com.drasano.idepstech;

import static org.robolectric.Shadows.shadowOf;
import static com.drasano.idepstech.MediaFixtures.*;
import android.content.Intent;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import com.drasano.idepstech.utils.FileManager;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)

public class ZzGalleryProbeTest {
    @Test
    public void lists() throws Exception {
        setUp(); org.robolectric.shadows.ShadowLog.stream = System.out;
        long t = 1_700_000_000_000L;
        jpeg("a.jpg", t, 64, 48, 0xffff0000);
        jpeg("b.jpg", t + 2000, 64, 48, 0xff00ff00);
        jpeg("c.jpg", t + 1000, 64, 48, 0xff0000ff);
        mp4("v.mp4", t, 320, 240, 40);
        FileManager.getInstance().init();
        waitFor(() -> FileManager.getInstance().getPictureList().size() == 3 && FileManager.getInstance().getVideoList().size() == 1);
        MediaGalleryActivity g = Robolectric.buildActivity(MediaGalleryActivity.class).setup().get();
        g.findViewById(R.id.btn_media_picture).performClick();
        Intent i = shadowOf(g).getNextStartedActivity();
        ListActivity l = Robolectric.buildActivity(ListActivity.class, i).setup().get();
        RecyclerView rv = l.findViewById(R.id.list);
        waitFor(() -> rv.getChildCount() == 3 && ((ImageView) rv.getChildAt(2).findViewById(R.id.img_thumbnail)).getDrawable() != null);
        for (int k = 0; k < rv.getChildCount(); k++) System.out.println("item " + ((TextView) rv.getChildAt(k).findViewById(R.id.tv_info)).getText() + " thumb " + ((ImageView) rv.getChildAt(k).findViewById(R.id.img_thumbnail)).getDrawable());
        l.findViewById(R.id.btn_select).performClick();
        rv.getChildAt(0).findViewById(R.id.layout_main).performClick();
        l.findViewById(R.id.btn_detail).performClick();
        System.out.println("dialog " + ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        waitFor(() -> false);
        Phone.answerDeleteRequest(l, false);
        System.out.println("after refuse " + FileManager.getInstance().getPictureList().size() + " " + rv.getAdapter().getItemCount());
        l.findViewById(R.id.btn_detail).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        Phone.answerDeleteRequest(l, true);
        System.out.println("after consent " + FileManager.getInstance().getPictureList().size() + " b exists " + new java.io.File(FileManager.getInstance().getMEDIA_PATH(), "b.jpg").exists());
        rv.requestLayout(); waitFor(() -> false);
        System.out.println("rv children " + rv.getChildCount() + " orient " + l.getRequestedOrientation() + " first " + ((TextView) rv.getChildAt(0).findViewById(R.id.tv_info)).getText());
        g.findViewById(R.id.btn_media_video).performClick();
        ListActivity v = Robolectric.buildActivity(ListActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        RecyclerView rv2 = v.findViewById(R.id.list);
        waitFor(() -> rv2.getChildCount() == 1 && ((ImageView) rv2.getChildAt(0).findViewById(R.id.img_thumbnail)).getDrawable() != null);
        android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) ((ImageView) rv2.getChildAt(0).findViewById(R.id.img_thumbnail)).getDrawable()).getBitmap();
        System.out.println("video item " + ((TextView) rv2.getChildAt(0).findViewById(R.id.tv_info)).getText() + " thumb " + bm.getWidth() + "x" + bm.getHeight() + " px " + Integer.toHexString(bm.getPixel(1, 1)));
        android.graphics.Bitmap pm = ((android.graphics.drawable.BitmapDrawable) ((ImageView) rv.getChildAt(0).findViewById(R.id.img_thumbnail)).getDrawable()).getBitmap();
        System.out.println("pic thumb " + pm.getWidth() + "x" + pm.getHeight() + " px " + Integer.toHexString(pm.getPixel(1, 1)));
    }
}
