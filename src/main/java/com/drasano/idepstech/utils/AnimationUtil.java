/*
 * Short slide, spin and blink animations on any view. Every slide helper goes through translate.
 * It sets the final visibility at once, then plays a 300 ms move measured in the view's own size.
 */
package com.drasano.idepstech.utils;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * transIn* make the view VISIBLE and slide it in; transOut* make it GONE while it slides out.
 */
public class AnimationUtil {
    private static final long DURATION = 300;

    public static void transInRight(View view) {
        // Starts one full width to the right and ends at the view's place.
        translate(view, 1, 0, 0, 0, View.VISIBLE, null);
    }

    public static void transOutRight(View view) {
        // Starts at the view's place and ends one width to the right.
        translate(view, 0, 1, 0, 0, View.GONE, null);
    }

    public static void transInBottom(View view) {
        translate(view, 0, 0, 1, 0, View.VISIBLE, null);
    }

    public static void transOutBottom(View view) {
        transOutBottom(view, null);
    }

    /**
     * The listener tells the caller when the slide-out has ended, for example to act once the view
     * is fully gone.
     */
    public static void transOutBottom(View view, Animation.AnimationListener listener) {
        translate(view, 0, 0, 0, 1, View.GONE, listener);
    }

    public static void transInTop(View view) {
        // A value of -1 starts one height above, so the view drops in from the top.
        translate(view, 0, 0, -1, 0, View.VISIBLE, null);
    }

    public static void transOutTop(View view) {
        translate(view, 0, 0, 0, -1, View.GONE, null);
    }

    /**
     * Spins forever; stopped by clearAnimation().
     */
    public static void selfRotate(View view) {
        RotateAnimation animation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // One full turn per second at constant speed, around the view's centre.
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    /**
     * Blinks forever; stopped by clearAnimation().
     */
    public static void alpha(View view) {
        AlphaAnimation animation = new AlphaAnimation(1f, 0.1f);
        // Half a second from opaque to 10% and, with REVERSE, half a second back, so one full
        // blink takes a second.
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    // Offsets are fractions of the view's own size. A view set GONE is still drawn while its
    // animation runs.
    private static void translate(View view, float fromX, float toX, float fromY, float toY, int visibility,
                                  Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        // Null is accepted and means no end callback.
        animation.setAnimationListener(listener);
        // Visibility is set before starting, so a view sliding in is visible for the whole move.
        // No fill-after is set, so the view ends at its layout position.
        view.setVisibility(visibility);
        view.startAnimation(animation);
    }
}
