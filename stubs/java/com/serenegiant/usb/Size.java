// Stand-in for the UVCCamera library's Size (libuvccamera, not served by any registry):
// one frame size a UVC camera offers; type 4 = YUYV, 6 = MJPEG.
package com.serenegiant.usb;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {
    public int type;
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public int getStreamType() {
        return type == 6 ? UVCCamera.FRAME_FORMAT_MJPEG : UVCCamera.FRAME_FORMAT_YUYV;
    }

    public boolean equal(Size other) {
        return other != null && type == other.type && width == other.width && height == other.height;
    }

    @Override
    public String toString() {
        return "Size(" + width + "x" + height + ", type " + type + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
