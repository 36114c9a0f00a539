/*
 * Callbacks from the USB camera receiver: connection state changes, and each captured frame with
 * its size.
 */
package com.drasano.idepstech.listeners;

import com.drasano.idepstech.broadcast.UsbCameraReceiver;

public interface OnUsbCameraListener {
    void onStateChanged(UsbCameraReceiver.UsbState state);

    /**
     * isJpeg is true for MJPEG frames, otherwise the data is YUYV.
     */
    void onFrameCallback(byte[] data, boolean isJpeg, int width, int height);
}
