/*
 * Recording lifecycle callbacks: start, per-second progress, end, error text and a resolution
 * change.
 */
package com.torrelin.baselib.listeners;

public interface OnRecordingStateListener {
    void OnRecordStart();

    /**
     * @param second whole seconds since the recording started
     */
    void OnRecordProgress(int second);

    void OnRecordEnd();

    void onError(String message);

    void onRecordResolutionChanged();
}
