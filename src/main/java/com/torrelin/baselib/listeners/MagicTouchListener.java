/*
 * Turns raw touch events on a view into two callbacks: pinch steps in whole percent and single
 * taps. ACTION_DOWN records the start point and clears the multi-touch flag, and a second finger
 * sets the flag and the reference distance. MOVE compares the current distance against that
 * reference, and UP decides whether the gesture was a tap.
 */
package com.torrelin.baselib.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Two-finger pinch reports the change of the finger distance in percent; a short tap without
 * movement is a single click.
 */
public class MagicTouchListener implements View.OnTouchListener {
    private final OnEventListener listener;
    private float lastDistance;
    private float downX, downY;
    private boolean isMultiTouch;

    public MagicTouchListener(OnEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isMultiTouch = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = true;
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The lastDistance check avoids dividing by zero when no second finger has set a
                // reference yet, or when both fingers landed on the same spot.
                if (event.getPointerCount() >= 2 && lastDistance > 0) {
                    float distance = distance(event);
                    // Example: a 200 px reference and 230 px now gives 30*100/200 = 15, while 201
                    // px gives 0.5, which truncates to 0.
                    int percent = (int) ((distance - lastDistance) * 100 / lastDistance);
                    // On 0 the reference is kept, so slow movement adds up until it reaches a
                    // whole percent instead of being lost step by step.
                    if (percent != 0) {
                        lastDistance = distance;
                        listener.onTouchScale(percent);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // A tap needs three things: no second finger at any time since DOWN, less than the
                // touch slop of travel on each axis, and release before the long-press timeout.
                if (!isMultiTouch && Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                    listener.onSingleClicked();
                }
                break;
        }
        // Always consumes the event; returning false on DOWN would stop the later events of the
        // gesture from arriving.
        return true;
    }

    private float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public interface OnEventListener {
        void onTouchScale(int scalePercent);

        void onSingleClicked();
    }
}
