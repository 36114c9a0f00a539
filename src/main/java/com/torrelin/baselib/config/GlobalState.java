/*
 * Process-wide static values that other code sets and reads, plus YUV_FORMAT, which maps encoder
 * layouts to their MediaCodec color formats, and a Token holder. The two volatile flags are read
 * by polling threads, such as MoLinkController's loop, so changes made elsewhere are seen there
 * without locking.
 */
package com.torrelin.baselib.config;

import android.content.Context;
import android.media.MediaCodecInfo;

public class GlobalState {
    public static Context appContext;
    public static String appName;
    public static String appVersion;
    public static String systemModel;
    public static String systemVersion;
    public static String systemLanguage;
    public static YUV_FORMAT supportFormat;
    public static boolean isYingYongBao;
    public static boolean isAndroid10TargetOver28;
    public static String fileProviderAuthority;
    public static Token token;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Both this and isWifiDeviceConnected must stay true for the MoLink poll loop to keep running.
     */
    public static volatile boolean isMoLinkDevice;
    public static volatile boolean isWifiDeviceConnected;

    /**
     * Encoder input formats, each with its MediaCodec KEY_COLOR_FORMAT value.
     */
    public enum YUV_FORMAT {
        /**
         * VideoEncoder matches a codec color format against these values to pick the layout of its
         * input.
         */
        YUV420(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar),
        YV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar),
        NV12(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar),
        NV21(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);

        private final int format;

        YUV_FORMAT(int format) {
            this.format = format;
        }

        public int getFormat() {
            return format;
        }
    }

    public static class Token {
        private final String value;
        private final long expireTime;

        public Token(String value, long expireTime) {
            this.value = value;
            this.expireTime = expireTime;
        }

        public boolean isTokenValid() {
            // expireTime is in milliseconds since the epoch; an empty value, or an expiry of 0,
            // always gives false.
            return value.length() > 0 && System.currentTimeMillis() < expireTime;
        }
    }
}
