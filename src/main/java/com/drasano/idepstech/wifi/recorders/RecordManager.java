/*
 * Fronts recording: startRecord picks a resolution the device's AVC encoder accepts, tells the
 * listener if it differs from the requested one, and then delegates all later calls to a
 * YuvToMp4Muxer. recordType, set through setType before starting, picks which device's resolution
 * list the size search falls back to. endRecord finishes the delegate on a background thread and
 * then clears it, after which addYuvData returns without doing anything and getRecordTime reports
 * 0.
 */
package com.drasano.idepstech.wifi.recorders;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.exceptions.ResolutionNotSupportException;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.serenegiant.usb.Size;

public class RecordManager implements IRecorder {
    private IRecorder recorder;
    /**
     * 1 makes the size fallback use USB camera sizes and 0 uses WiFi device resolutions; any other
     * value skips that fallback.
     */
    private int recordType;
    private int [] recordSize;
    private OnRecordingStateListener recordListener;
    public void setType(int type){
        this.recordType=type;
    }

    @Override
    public void startRecord(String videoFilePath, int videoWidth, int videoHeight,OnRecordingStateListener listener) throws Exception {
        this.recordListener=listener;
        // Null means either that no usable size was found or that querying the codec threw.
        int[] recordSize = getSupportSize(videoWidth, videoHeight, recordType);
        this.recordSize=recordSize;
        if (recordSize == null) {
            throw new ResolutionNotSupportException("not support");
        }
        DDLog.e("real width:"+videoWidth);
        DDLog.e("real height:"+videoHeight);
        DDLog.e("support width:"+recordSize[0]);
        DDLog.e("support height:"+recordSize[1]);

        if(recordListener!=null){
            // The listener hears of a changed resolution before the delegate starts, and only when
            // width or height differ.
            if (recordSize[0]!=videoWidth||recordSize[1]!=videoHeight){
                recordListener.onRecordResolutionChanged();
            }
        }
        recorder = new YuvToMp4Muxer();
        recorder.startRecord(videoFilePath,recordSize[0],recordSize[1],recordListener);
        if(recordListener!=null){
            recordListener.OnRecordStart();
        }
    }

    @Override
    public synchronized void addBitmap(Bitmap bitmap) {
        recorder.addBitmap(bitmap);
    }

    @Override
    public void addYuvData(byte[] yData, byte[]u,byte[]v,int dataWidth, int dataHeight) {
        // Reading the field once into a local keeps a concurrent endRecord, which sets it to null,
        // from clearing it between the check and the call.
        IRecorder recorder=this.recorder;
        if(recorder==null)return;
        recorder.addYuvData(yData,u,v,dataWidth,dataHeight);
    }

    @Override
    public void endRecord() {
        // Ending runs on a new thread so the caller does not wait for the delegate; OnRecordEnd
        // fires only after the delegate ends and only if one existed, and an exception is logged
        // without telling the listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
             try {
                 if (recorder!=null){
                     recorder.endRecord();
                     recorder=null;
                     if(recordListener!=null){
                         recordListener.OnRecordEnd();
                     }
                 }
             }catch (Exception e){
                 DDLog.e("录像失败2");
             }
            }
        }).start();
    }

    public IRecorder getRecorder(){
        return recorder;
    }

    /**
     * Tries the exact size first, then narrower sizes of the same aspect ratio, then the widest
     * size the camera lists that the encoder accepts.
     */
    private int [] getSupportSize(int inputWidth,int inputHeight,int recordType){
        try {
            int width=0,height=0;
            if(isSizeSupport(inputWidth,inputHeight))return new int []{inputWidth,inputHeight};
            MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities vc = mediaCodec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
            mediaCodec.release();
            // Width shrinks in steps of 4 and height follows by integer division: for 1920x1080
            // the first candidate is 1916 x (1916*1080/1920) = 1916x1077; the search stops once
            // width reaches 100.
            for (int i=inputWidth-4;i>100;i-=4){
                int j=i*inputHeight/inputWidth;
                if (vc.isSizeSupported(i,j)){
                    width=i;height=j;
                    break;
                }
            }
            // This fallback keeps the widest listed size the encoder accepts, with no check that
            // it matches the input's aspect ratio.
            if (width==0 || height==0){
                //查找最大的摄像头能兼容的尺寸
                if(recordType==1) {
                    DDLog.w("查找可录制的分辨率 usb");
                    if(UsbDeviceConfig.get().getSupportSizes()==null)return null;
                    for (Size size: UsbDeviceConfig.get().getSupportSizes()) {
                        int cameraWidth = size.width;
                        int cameraHeight=size.height;
                        if(isSizeSupport(cameraWidth,cameraHeight) && cameraWidth>width){
                            height=cameraHeight;
                            width=cameraWidth;
                        }
                    }
                }else if(recordType==0){
                    DDLog.w("查找可录制的分辨率 wifi");
                    if(GlobalState.isMoLinkDevice&& GlobalState.isWifiDeviceConnected&&MoLinkWifiDeviceConfig.get().resolutions!=null){
                        for (String resolution : MoLinkWifiDeviceConfig.get().resolutions) {
                            // Entries here are read as "W*H", such as "1280*720", while the other
                            // list splits on "x"; any parse failure lands in the outer catch and
                            // makes the whole search return null.
                            int index=resolution.indexOf("*");
                            String w=resolution.substring(0,index);
                            String h=resolution.substring(index+1,resolution.length());
                            int cameraWidth = Integer.parseInt(w);
                            int cameraHeight=Integer.parseInt(h);
                            if(isSizeSupport(cameraWidth,cameraHeight) && cameraWidth>width){
                                height=cameraHeight;
                                width=cameraWidth;
                            }
                        }
                    }else {
                        if(WifiDeviceConfig.get().isGetDeviceInfo)return null;
                        if(WifiDeviceConfig.get().wifiSupportResolutionList==null) return null;
                        for (String resolution:WifiDeviceConfig.get().wifiSupportResolutionList) {
                            String [] splits=resolution.split("x");
                            int cameraWidth= Integer.valueOf(splits[0]);
                            int cameraHeight=Integer.valueOf(splits[1]);
                            if(isSizeSupport(cameraWidth,cameraHeight) && cameraWidth>width){
                                height=cameraHeight;
                                width=cameraWidth;
                            }
                        }
                    }
                }
            }
            if (width==0||height==0)return null;
            int [] size=new int[2];
            size[0]=width;
            size[1]=height;
            return size;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Each call creates and releases an encoder instance just to query its size limits, so the
     * fallback loops open one codec per candidate.
     */
    private boolean isSizeSupport(int width,int height) throws Exception{
        MediaCodec mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.VideoCapabilities vc = mediaCodec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
        mediaCodec.release();
        return vc.isSizeSupported(width,height);
    }

    /**
     * Reports whether the first AVC encoder in the codec list accepts Surface input.
     */
    public boolean isSupportSurfaceRecord(){
        int[] colorFormats = getAvcColorFormats();
        for (int colorFormat:colorFormats) {
            if(colorFormat== MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)return true;
        }
        return false;
    }

    private int[] getAvcColorFormats() {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        // The loop ends at the first encoder that lists video/avc among its types.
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
        DDLog.d("found " + codecInfo.getName() + " support video/avc");
        return codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats;
    }

    @Override
    public int getRecordTime() {
        // Reports 0 once endRecord has cleared the delegate.
        return recorder==null?0:recorder.getRecordTime();
    }

    public void recordError(String msg) {
        if(recordListener!=null)recordListener.onError(msg);
    }
}
