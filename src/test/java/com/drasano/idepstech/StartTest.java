/*
 * Drives the app from its launch intent through the splash screen into MainActivity under
 * Robolectric, checking the application class and the GlobalState values set on the way. Each
 * step's intent comes from the activity before it, so the assertions follow the order of the
 * launch path.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.torrelin.baselib.config.GlobalState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens MainActivity, which shows the version and the connect-type row. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherReachesMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drasano.idepstech");
        // The launcher entry must be SplashActivity rather than MainActivity, so moving the
        // launcher category in the manifest fails here.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertNotNull("YUV format probed from the codec list", GlobalState.supportFormat);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Once the splash has run its setup, the stored screen size must be in landscape order,
        // with width not smaller than height.
        assertTrue(GlobalState.screenWidth >= GlobalState.screenHeight);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("back from the main screen leaves the app", splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The version label must show exactly GlobalState.appVersion, so both must come from the
        // same value.
        assertEquals(GlobalState.appVersion, ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        assertNotNull(main.findViewById(R.id.img_type));
    }
}
