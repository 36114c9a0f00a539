package jpegkit;

// Stands in for the jpegkit JPEG decoder; decoding runs in the host library "ffmpeg" (turbojpeg).
public class JpegDecoder {
    private byte[] jpeg;
    private final int[] info = new int[3];

    static {
        System.loadLibrary("ffmpeg");
    }

    public JpegDecoder(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    // Planar YUV 4:2:2 (Y, then U and V at w/2 x h), or null when the data is no JPEG.
    public byte[] decodeToYuv() {
        return decode(jpeg, info);
    }

    public void release() {
        jpeg = null;
    }

    public int getWidth() {
        return info[0];
    }

    public int getHeight() {
        return info[1];
    }

    public int getSubsampling() {
        return info[2];
    }

    // Fills info with width, height and the JPEG's chroma subsampling (turbojpeg's TJSAMP code).
    private static native byte[] decode(byte[] jpeg, int[] info);
}
