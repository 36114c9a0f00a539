/*
 * Picks the YUV layout to feed the encoder from the color formats advertised by the first AVC
 * encoder in the codec list. init sends devices whose manufacturer is HUAWEI, in any letter case,
 * to a fixed priority order, and all others to the encoder's own listing order. Both return null
 * when none of the four recognised 4:2:0 codes is listed.
 */
package com.drasano.idepstech.wifi.recorders;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.torrelin.baselib.config.GlobalState.YUV_FORMAT;
import com.torrelin.baselib.utils.DDLog;

public class YuvFormatUtil {
    public static int[] getAvcColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop condition stops at the first encoder found that lists video/avc.
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            boolean found = false;
            for (int j = 0; j < types.length && !found; j++) {
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    found = true;
                }
            }
            if (!found) continue;
            codecInfo = info;
        }
        return codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
    }

    public static YUV_FORMAT init(){
        String manufacturer = Build.MANUFACTURER;
        DDLog.e("手机厂商:"+manufacturer);
        //华为的比较特别，单独处理
        if(manufacturer!=null&&manufacturer.equalsIgnoreCase("HUAWEI")){
            return init2();
        }else {
            return init1();
        }
    }

    /**
     * 按编码器列出的顺序，返回第一个支持的格式
     */
    public static YUV_FORMAT init1(){
        int[] colorFormats = getAvcColorFormats();
        // The encoder's own listing order decides. Other codes are skipped,
        // and null means none matched.
        for (int code:colorFormats){
            switch (code){
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:

                    return YUV_FORMAT.YUV420;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:

                    return YUV_FORMAT.NV12;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:

                    return YUV_FORMAT.YV12;

                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:

                    return YUV_FORMAT.NV21;

            }
        }
        return null;
    }

    /**
     * 按 YUV420、NV21、NV12、YV12 的优先级选择格式
     */
    public static YUV_FORMAT init2(){
        // Each pass scans the whole list for one code, so priority beats listing order: formats
        // listed as [SemiPlanar, Planar] give NV12 from init1 but YUV420 here.
        int[] colorFormats = getAvcColorFormats();
        for (int code:colorFormats){
            if(code== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar){
               return YUV_FORMAT.YUV420;
            }
        }
        for (int code:colorFormats){
            if(code== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar){
                return YUV_FORMAT.NV21;
            }
        }
        for (int code:colorFormats){
            if(code== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar){
                return YUV_FORMAT.NV12;
            }
        }
        for (int code:colorFormats){
            if(code== MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar){
                return YUV_FORMAT.YV12;
            }
        }
        return null;
    }
}
