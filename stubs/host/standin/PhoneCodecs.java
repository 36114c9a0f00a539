package standin;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Host stand-in for the phone's codec list: Robolectric's list is empty, a phone has an AVC encoder.
 * Registered for every run in robolectric.properties; a run that adds its own codecs keeps them.
 */
@Implements(MediaCodecList.class)
public class PhoneCodecs extends ShadowMediaCodecList {

    static final int[] COLOR_FORMATS = {21, 19};

    @Implementation
    protected static int native_getCodecCount() {
        if (ShadowMediaCodecList.native_getCodecCount() == 0) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            addCodec(MediaCodecInfoBuilder.newBuilder()
                    .setName("host.avc.encoder")
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(format)
                            .setIsEncoder(true)
                            .setColorFormats(COLOR_FORMATS)
                            .build())
                    .build());
        }
        return ShadowMediaCodecList.native_getCodecCount();
    }
}
