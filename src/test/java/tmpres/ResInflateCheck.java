package tmpres;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w800dp-h400dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResInflateCheck {
    @Test
    public void inflateAll() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.drasano.idepstech.R.style.AppTheme);
        StringBuilder fails = new StringBuilder();
        for (Field f : com.drasano.idepstech.R.layout.class.getFields()) {
            int id = f.getInt(null);
            if (!ctx.getResources().getResourcePackageName(id).equals("com.drasano.idepstech")) continue;
            String n = f.getName();
            if (!(n.startsWith("activity_") || n.startsWith("view_"))) continue;
            try {
                FrameLayout parent = new FrameLayout(ctx);
                View v = LayoutInflater.from(ctx).inflate(id, parent, false);
                v.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 1600, 800);
                android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(1600, 800, android.graphics.Bitmap.Config.ARGB_8888);
                b.eraseColor(0xff808080);
                v.draw(new android.graphics.Canvas(b));
                try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/lay_" + n + ".png")) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
                System.out.println("OK " + n);
            } catch (Throwable t) {
                fails.append(n).append(": ").append(t).append(t.getCause() != null ? " / " + t.getCause() : "").append('\n');
            }
        }
        System.out.println("FAILS:\n" + fails);
    }
}
