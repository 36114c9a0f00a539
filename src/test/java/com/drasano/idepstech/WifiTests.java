/*
 * Puts the phone side of the Wi-Fi tests in a known state and drives the app from the test thread.
 * freshNetwork resets the receiver, the connect type and the storage before joinCamera starts a
 * camera and joins its network. waitFor then idles the main looper while that work finishes, and
 * pick, dialogText, tap and pinch act on what the app then shows.
 */
package com.drasano.idepstech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.torrelin.baselib.SPHelper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

import standin.WifiCameraStandIn;
import standin.WifiNetworkStandIn;

/** Shared steps of the tests: the phone's Wi-Fi and a camera on it, waits, taps and picks. */
final class WifiTests {

    /** Connect type 0 and a phone on no camera network. */
    static void freshNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is a process singleton, registered on the first test's Application only.
        try {
            NetworkStateReceiver.getInstance().unRegister(app);
        } catch (IllegalArgumentException notRegisteredHere) {
        }
        // Registering again ties the receiver to this test's Application, so broadcasts sent here
        // reach it.
        NetworkStateReceiver.getInstance().register(app);
        SPHelper.getInstance().setConnectType(0);
        // ShadowStatFs blocks are 4096 bytes, so 250,000 free and available blocks give
        // 1,024,000,000 bytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 300_000, 250_000, 250_000);
        WifiNetworkStandIn.leave();
    }

    /** The phone joins the network of a generic camera stand-in, started here. */
    static WifiCameraStandIn joinCamera(String model, boolean dual, String... resolutions) throws Exception {
        WifiCameraStandIn cam = new WifiCameraStandIn(model, dual, resolutions);
        cam.start();
        assertTrue(WifiNetworkStandIn.join(WifiNetworkStandIn.GENERIC_GATEWAY));
        return cam;
    }

    /** Runs the main looper until the condition holds (10 s at most), then once more for what it posted. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true skips the loop;
        // otherwise it is polled every 10 ms until the 10000 ms deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("condition", condition);
    }

    /** Taps an item of the SelectorDialog on screen. */
    static void pick(int item) {
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_list);
        // Measuring with spec 0 (unspecified) and laying out in a 400 by 400 box makes the
        // RecyclerView create its child views, which getChildAt needs; item indexes only the
        // children that fit in that box.
        list.measure(0, 0);
        list.layout(0, 0, 400, 400);
        list.getChildAt(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        // With no dialog shown, this throws a NullPointerException.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
    }

    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t and the point (50, 50), so the view sees one press that is
        // lifted 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /** Two fingers on a line, moved from one distance apart to another. */
    static void pinch(View view, float from, float to) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // Pointer index 1 in the action bits marks the second finger; with from 100 and to 300,
        // the fingers start 100 px apart and spread to 300 px apart.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100 + from));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100 + to));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100 + to));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100));
    }

    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 100;
        }
        long t = SystemClock.uptimeMillis();
        // Pointers get ids 0 to n-1 and all sit on y = 100; the zeros set metaState, buttonState,
        // deviceId, edgeFlags, source and flags, with precision 1 on both axes.
        return MotionEvent.obtain(t, t, action, xs.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
