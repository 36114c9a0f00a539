/*
 * Subclasses implement click() instead of onClick and get the press animation for free.
 */
package com.torrelin.baselib.listeners;

import android.view.View;

/**
 * A click listener that shrinks the view briefly as press feedback, then hands the click to click().
 */
public abstract class ScaleClickListener implements View.OnClickListener {

    @Override
    public void onClick(final View v) {
        // Shrinks the view to 90% over 80 ms; the end action then restores full size over another
        // 80 ms.
        v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).withEndAction(new Runnable() {
            @Override
            public void run() {
                v.animate().scaleX(1f).scaleY(1f).setDuration(80);
            }
        });
        // Runs right away rather than after the animation, so the click is never delayed by it.
        click(v);
    }

    public abstract void click(View v);
}
