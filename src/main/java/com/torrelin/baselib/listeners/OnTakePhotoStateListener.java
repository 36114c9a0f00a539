/*
 * Photo capture callbacks: start, the capture's success flag, and an error text.
 */
package com.torrelin.baselib.listeners;

public interface OnTakePhotoStateListener {
    void onStart();

    void onTakePhoto(boolean isSuccess);

    void onError(String errorInfo);
}
