/*
 * The encoder is added only when the first count finds Robolectric's list empty, so each run
 * registers it once; its samples are not H.264, so no real AVC decoder can read them.
 */
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

/**
 * Host stand-in for the phone's codec list and its AVC encoder: Robolectric's list is empty, a phone
 * has an encoder for up to 1920x1080 (level 4.2). The encoder (ShadowMediaCodec) compresses each raw
 * frame losslessly (deflate) into one sample. Registered for every run in robolectric.properties.
 */
@Implements(MediaCodecList.class)
public class PhoneCodecs extends ShadowMediaCodecList {

    static final int[] COLOR_FORMATS = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
    static final int MAX_FRAME = 1920 * 1080 * 3 / 2;

    @Implementation
    protected static int native_getCodecCount() {
        if (ShadowMediaCodecList.native_getCodecCount() == 0) {
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
            level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
            addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("host.avc.encoder")
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                            .setIsEncoder(true)
                            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                            .setColorFormats(COLOR_FORMATS)
                            .build())
                    .build());
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                    new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME + MAX_FRAME / 1000 + 64, PhoneCodecs::encode));
        }
        return ShadowMediaCodecList.native_getCodecCount();
    }

    private static void encode(ByteBuffer in, ByteBuffer out) {
        byte[] frame = new byte[in.remaining()];
        in.get(frame);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(frame);
        deflater.finish();
        byte[] sample = new byte[out.remaining()];
        out.put(sample, 0, deflater.deflate(sample));
        deflater.end();
    }
}
