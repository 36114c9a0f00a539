/*
 * An ImageView that keeps its picture fitted and centred and sends every touch to a
 * GestureDetector. The detector passes each confirmed single tap, with its position, to the
 * listener set through setOnViewTapListener. The view adds tap reporting only; it does no zooming
 * or panning.
 */
package com.drasano.idepstech.view.photoview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that fits the picture and reports single taps.
 */
public class PhotoView extends ImageView {
    private OnViewTapListener onViewTapListener;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event keeps the gesture alive: if it returned false,
                // onTouchEvent would return false for ACTION_DOWN, the view would get no more
                // events from that gesture, and no tap could be confirmed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // With no listener set, taps are still consumed and are simply not reported.
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches bypass ImageView's own handling, so click listeners set on this view are never
        // fired; only the tap listener hears taps.
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }
}
