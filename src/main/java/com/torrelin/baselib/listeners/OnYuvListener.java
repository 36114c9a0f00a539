/*
 * Callback that receives camera frames as three separate planes.
 */
package com.torrelin.baselib.listeners;

public interface OnYuvListener {
    /**
     * One I420 frame: y is width*height bytes, u and v width*height/4 each.
     */
    void onYuvCallback(byte[] y, byte[] u, byte[] v, int width, int height);
}
