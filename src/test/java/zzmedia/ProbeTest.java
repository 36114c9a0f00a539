package zzmedia;

import android.media.*;
import android.content.*;
import android.net.Uri;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        MediaCodec c = MediaCodec.createEncoderByType("video/avc");
        try {
            System.out.println("info " + c.getCodecInfo());
            MediaCodecInfo.VideoCapabilities vc = c.getCodecInfo().getCapabilitiesForType("video/avc").getVideoCapabilities();
            System.out.println("w " + vc.getSupportedWidths() + " h " + vc.getSupportedHeights() + " 640x480 " + vc.isSizeSupported(640,480)+ " 1920x1080 " + vc.isSizeSupported(1920,1080) + " 1916x1077 " + vc.isSizeSupported(1916,1077)+ " 4000 " + vc.isSizeSupported(4000,3000) + " align " + vc.getWidthAlignment());
        } catch (Throwable t) { t.printStackTrace(System.out); }
        com.torrelin.baselib.config.GlobalState.Token t = new com.torrelin.baselib.config.GlobalState.Token("v", System.currentTimeMillis() + 100);
        Thread.sleep(300);
        System.out.println("token valid after real 300ms: " + t.isTokenValid());
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; pl.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        MediaCodecInfo.CodecCapabilities caps = org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080)).setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{pl}).setColorFormats(new int[]{21,19}).build();
        MediaCodecInfo.VideoCapabilities vc2 = caps.getVideoCapabilities();
        System.out.println("L42 w " + vc2.getSupportedWidths() + " h " + vc2.getSupportedHeights() + " 640x480 " + vc2.isSizeSupported(640,480)+ " 1920x1080 " + vc2.isSizeSupported(1920,1080) + " 1440x1080 " + vc2.isSizeSupported(1440,1080)+ " 641 " + vc2.isSizeSupported(641,480) + " 2592 " + vc2.isSizeSupported(2592,1944) + " 1080x1920 " + vc2.isSizeSupported(1080,1920));
        System.out.println("nano " + System.nanoTime() + " ms " + System.currentTimeMillis());
        System.out.println("ext " + android.os.Environment.getExternalStorageDirectory());
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/X");
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg");
        Uri u = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        System.out.println("uri " + u);
        MediaFormat f = MediaFormat.createVideoFormat("video/avc", 64, 48);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, 21);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 1000);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        c.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        c.start();
        int i = c.dequeueInputBuffer(1500);
        ByteBuffer b = c.getInputBuffer(i);
        System.out.println("in " + i + " cap " + b.capacity());
        b.put(new byte[100]);
        c.queueInputBuffer(i, 0, 100, 1234, 0);
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        for (int k = 0; k < 3; k++) {
            int o = c.dequeueOutputBuffer(bi, 0);
            System.out.println("out " + o + " size " + bi.size + " pts " + bi.presentationTimeUs + " flags " + bi.flags);
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) System.out.println("fmt " + c.getOutputFormat());
            if (o >= 0) c.releaseOutputBuffer(o, false);
        }
    }
}
