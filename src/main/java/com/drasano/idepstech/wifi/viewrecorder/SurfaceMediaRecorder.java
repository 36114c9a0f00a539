/*
 * A MediaRecorder that records frames painted by a VideoFrameDrawer. It remembers whether the
 * video source is SURFACE and what frame rate was set. When start() runs with a SURFACE source and
 * a drawer set, it posts a runnable on the worker looper. Each pass locks the recorder's input
 * surface, lets the drawer paint it, posts it, and schedules the next pass. stop() and release()
 * end this loop before calling the superclass. The looper defaults to the main one, so drawing
 * runs on the UI thread unless setWorkerLooper is called before start.
 */
package com.drasano.idepstech.wifi.viewrecorder;

import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * A MediaRecorder that, with the SURFACE video source, draws each frame through a
 * VideoFrameDrawer onto its input surface at the frame rate, on the worker looper.
 */
public class SurfaceMediaRecorder extends MediaRecorder {
    private boolean isSurfaceSource;
    private int frameRate = 30;
    private Looper workerLooper = Looper.getMainLooper();
    private VideoFrameDrawer videoFrameDrawer;
    private Handler handler;
    private volatile boolean isDrawing;

    @Override
    public void setVideoSource(int videoSource) throws IllegalStateException {
        super.setVideoSource(videoSource);
        // Any source other than SURFACE turns frame drawing off.
        isSurfaceSource = videoSource == VideoSource.SURFACE;
    }

    @Override
    public void setVideoFrameRate(int rate) throws IllegalStateException {
        super.setVideoFrameRate(rate);
        // Sets the delay between passes: 30 gives 33 ms and 24 gives 41 ms, because the division
        // is integer.
        frameRate = rate;
    }

    protected boolean isSurfaceAvailable() {
        return isSurfaceSource;
    }

    public void setWorkerLooper(Looper looper) {
        workerLooper = looper;
    }

    public void setVideoFrameDrawer(VideoFrameDrawer drawer) {
        videoFrameDrawer = drawer;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        if (isSurfaceSource && videoFrameDrawer != null) {
            // A new Handler is made at each start, on whatever looper is set at that moment.
            handler = new Handler(workerLooper);
            // Set before the post so the first pass goes ahead.
            isDrawing = true;
            handler.post(drawRunnable);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        // Drawing stops first, so the loop no longer locks the surface once the recorder stops.
        stopDrawing();
        super.stop();
    }

    @Override
    public void release() {
        stopDrawing();
        super.release();
    }

    private void stopDrawing() {
        isDrawing = false;
        if (handler != null) {
            // This drops a pass that is waiting; a pass already running reschedules once, then
            // returns at the flag check.
            handler.removeCallbacks(drawRunnable);
        }
    }

    private final Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            // A pass left over after stopDrawing ends here without drawing or rescheduling.
            if (!isDrawing) {
                return;
            }
            Surface surface = getSurface();
            Canvas canvas = surface.lockCanvas(null);
            videoFrameDrawer.onDraw(canvas);
            surface.unlockCanvasAndPost(canvas);
            // The delay is counted from the end of drawing, so the real interval is the draw time
            // plus this delay.
            handler.postDelayed(this, 1000 / frameRate);
        }
    };

    public interface VideoFrameDrawer {
        void onDraw(Canvas canvas);
    }
}
