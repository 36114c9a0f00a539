/*
 * Contract for a recorder: startRecord opens a video file at a given size, frames are fed either
 * as bitmaps or as separate Y, U and V planes, and endRecord finishes the file.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;

import com.torrelin.baselib.listeners.OnRecordingStateListener;

public interface IRecorder {
    void startRecord(String videoFilePath, int width, int height, OnRecordingStateListener listener) throws Exception;

    void addBitmap(Bitmap bitmap);

    void addYuvData(byte[] y, byte[] u, byte[] v, int width, int height);

    void endRecord();

    /**
     * Whole seconds since the recording started.
     */
    int getRecordTime();
}
