// Stand-in for the UVCCamera library's frame callback (libuvccamera, not served by any registry).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
