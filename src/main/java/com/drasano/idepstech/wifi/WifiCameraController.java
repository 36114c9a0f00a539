/*
 * Runs a Wi-Fi camera preview. startPreview starts one background thread that checks about every
 * 500 ms whether it should connect. When the device is connected, the connect type is 0 and the
 * preview is not paused, destroyed or already requesting, the thread makes one blocking playback
 * call: the MoLink frame loop, the native RTSP player or an MJPEG request. When that call returns,
 * it clears the view and waits for the next check. Every decoded frame comes in through
 * yuvListener and is posted to the handler thread. From there it is handed to PreviewManager, and
 * the first frame sets isPreviewing and tells the listener. stopPreview makes the playback return,
 * and the lifecycle methods set isPause or isDestroy so the thread waits or exits.
 */
package com.drasano.idepstech.wifi;

import android.content.Context;
import android.os.Handler;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnYuvListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.PreviewManager;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.jpeg.LocalJpegPlayer;
import com.drasano.jpeg.MjpegProvider;
import com.wifiview.nativelibs.NativeLibs;

import jpegkit.JpegDecoder;

public class WifiCameraController implements ICameraController {
    /**
     * Gets the preview lifecycle events. It may be null, and every call to it checks for that
     * first.
     */
    private OnWifiCameraEventListener listener;
    /**
     * Becomes true when onCallback handles the first frame. It is reset before each play attempt
     * and on stop, and scaling, recording, photos and rotation only act while it is true.
     */
    private boolean isPreviewing = false;
    private boolean isPause = false;
    /**
     * Once this is non-null, startPreview does not create or start another thread.
     */
    private Thread playThread = null;
    /**
     * A no-argument Handler attaches to the looper of the thread that builds this controller, so
     * onCallback's runnables run on that thread.
     */
    private Handler handler = new Handler();//用来post线程的
    private Context context;
    private boolean isDestroy = false;
    /**
     * True while a blocking playback call is running, so the polling loop does not start a second
     * one.
     */
    private boolean isRequest = false;

    /**
     * Holds the result of moLinkLibs.startPreview. Clearing it from another thread ends the
     * moLinkStream loop.
     */
    private boolean isMoLinkStreaming = false;
    private boolean isMoLinkPreview = false;
    private boolean isSwitchCamera = false;
    private NativeLibs moLinkLibs;
    /**
     * Frame-drop guard: while one posted frame is still waiting to be handled, new frames are
     * thrown away, so at most one runnable is queued.
     */
    private boolean isHandleData = false;

    /**
     * NativePlayer and LocalJpegPlayer both get this listener, so frames from either source reach
     * onCallback.
     */
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] yuvY, byte[] yuvU, byte[] yuvV, int width, int height) {
            onCallback(yuvY, yuvU, yuvV, width, height);
        }
    };

    public void scaleToBig(Integer factor) {
        if (isPreviewing) PreviewManager.getInstance().scaleToBig(factor);
    }

    public void scaleToSmall(Integer factor) {
        if (isPreviewing) PreviewManager.getInstance().scaleToSmall(factor);
    }

    /**
     * onPreviewStart fires just before a playback call starts, onPreviewing fires on the first
     * frame that arrives, and onPreviewStop fires from stopPreview.
     */
    public interface OnWifiCameraEventListener {
        void onPreviewing();//预览中

        void onPreviewStart();

        void onPreviewStop();

        void onReconnectFailed();
    }

    /**
     * Only registers the frame listener with both players. Nothing is shown until startPreview or
     * onActivityResume runs.
     */
    public WifiCameraController(Context context, OnWifiCameraEventListener l) {
        this.listener = l;
        this.context = context;
        NativePlayer.setYuvListener(yuvListener);
        LocalJpegPlayer.setYuvListener(yuvListener);
        moLinkLibs = new NativeLibs();
    }

    /**
     * Can be called from decoder threads. The frame arrays are passed by reference, and the guard
     * is only reset inside the runnable, so frames that arrive while one is queued are dropped
     * rather than buffered.
     */
    private void onCallback(final byte[] yuvY, final byte[] yuvU, final byte[] yuvV, final int width, final int height) {
        if (isHandleData) return;
        isHandleData = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !isPreviewing) {
                    DDLog.w("start previewing........");
                    isPreviewing = true;
                    listener.onPreviewing();
                }
                // While paused, frames are still taken and the guard is still reset, but nothing
                // is drawn.
                if (!isPause) {
                    PreviewManager.getInstance().onPreviewData(yuvY, yuvU, yuvV, width, height);
                    PreviewManager.getInstance().onResume();
                }
                isHandleData = false;
            }
        });
    }

    @Override
    public synchronized void startPreview() {
        if (playThread == null) {
            NativePlayer.init(context, handler);//初始化ffmpeg
            //开启预览的线程
            playThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isDestroy) {
                        try {
                            DDLog.w("start preview...");
                            // After a playback call returns, the next connect attempt waits at
                            // least 500 ms. For example, stopPreview(2000, l) makes the next
                            // attempt wait 500 + 2000 ms, and manualDelayTime is then set back to
                            // 0, so only that one attempt is delayed.
                            Thread.sleep(500);
                            if (manualDelayTime > 0) {
                                Thread.sleep(manualDelayTime);
                                manualDelayTime = 0;
                            }
                            if (!isPause && !isDestroy && !isRequest) {
                                if (isSwitchCamera)
                                    continue;
                                // The thread only connects when the global connected flag is set
                                // and the stored connect type is 0. Otherwise it just keeps
                                // polling.
                                if (GlobalState.isWifiDeviceConnected && SPHelper.getInstance().getConnectType() == 0) {//是否过连接wifi
                                    //如果wifi连接上了就开始获取数据，
                                    //开启预览。。。
                                    //解析预览地址
                                    DDLog.e("start play");
                                    // Set before the blocking call and cleared after it. If it
                                    // were not cleared, the loop would never reconnect.
                                    isRequest = true;
                                    // moLinkLibs.stopPreview and clearView run whether or not the
                                    // stream opened. When it did open, moLinkStream blocks until
                                    // isMoLinkStreaming is cleared.
                                    if (GlobalState.isMoLinkDevice) {
                                        isPreviewing = false;
                                        isMoLinkStreaming = moLinkLibs.startPreview();
                                        DDLog.e("start play isMoLinkPreview :" + isMoLinkStreaming);
                                        if (isMoLinkStreaming) {
                                            if (listener != null)
                                                listener.onPreviewStart();
                                            moLinkStream();
                                        }
                                        moLinkLibs.stopPreview();
                                        isPreviewing = false;
                                        PreviewManager.getInstance().clearView();
                                    } else if (WifiDeviceConfig.get().isGetDeviceInfo && !WifiDeviceConfig.get().isDeviceDetached) {
                                        if (WifiDeviceConfig.get().streamUrl != null) {
                                            if (listener != null)
                                                listener.onPreviewStart();
                                            isPreviewing = false;
                                            GlobalListener.previewStart();
                                            int result = 0;
                                            // The URL prefix picks the player: "rtsp" URLs go to
                                            // the native player and anything else goes to
                                            // MjpegProvider. The result is only logged, and
                                            // previewStop and clearView run once the call returns.
                                            if (WifiDeviceConfig.get().streamUrl.startsWith("rtsp")) {
                                                result = NativePlayer.startPlay(WifiDeviceConfig.get().streamUrl);
                                            } else {
                                                result = MjpegProvider.getInstance().request(WifiDeviceConfig.get().streamUrl);
                                            }
                                            GlobalListener.previewStop();
                                            DDLog.w("result:" + result);
                                            PreviewManager.getInstance().clearView();
                                        }
                                    }
                                    isRequest = false;
                                    DDLog.e("stop play");
                                }
                            }
                        } catch (Exception e) {
                            DDLog.e("发生错误2:" + e.getMessage());
                            // A failed play call must not block the next poll.
                            isRequest = false;
                        }
                    }
                }
            });
            playThread.start();//开启线程
        }
    }

    /**
     * Restarts LocalJpegPlayer and reattaches yuvListener, then pulls frames until
     * isMoLinkStreaming goes false. A null buffer means no frame is ready yet, and the loop checks
     * again every 5 ms.
     */
    private void moLinkStream() {
        LocalJpegPlayer.destory();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
        long frameCount = 0;
        while (isMoLinkStreaming) {
            try {
                byte[] buffer = moLinkLibs.getOneFrameBuffer();
                if (buffer == null) {
                    Thread.sleep(5);
                    continue;
                }

                frameCount++;
                // the first few frames are skipped
                if (frameCount > 5) {
                    try {
                        DDLog.e("jpeg 解码");
                        JpegDecoder decoder = new JpegDecoder(buffer);
                        long stime = System.currentTimeMillis();
                        byte[] data = decoder.decodeToYuv();
                        // The native decoder is released straight after decoding, and its width
                        // and height are read afterwards.
                        decoder.release();
                        if (data != null) {
                            int width = decoder.getWidth();
                            int height = decoder.getHeight();
                            int sampling = decoder.getSubsampling();
                            // These are I420 plane sizes: a full-size Y plane and U and V planes a
                            // quarter of its size. For 640x480 that is 307200 bytes for Y and
                            // 76800 each for U and V.
                            byte[] yuvY = new byte[width * height];
                            byte[] yuvU = new byte[width * height / 4];
                            byte[] yuvV = new byte[width * height / 4];
                            NativePlayer.yuv422ToI420(data, width, height, yuvY, yuvU, yuvV);

                            //回调给渲染器
                            LocalJpegPlayer.onYuvCallback(width, height, yuvY, yuvU, yuvV);

                            isMoLinkPreview = true;
                        } else {
                            DDLog.e("解码失败");
                        }
                    } catch (Exception e) {
                        DDLog.e("解码错误:" + e.getMessage());
                    }

                }
            } catch (Exception e) {
                DDLog.w("接收流出错:" + e.getMessage());

            }
        }
        isMoLinkPreview = false;
    }

    /**
     * A one-time extra delay before the next connect attempt. The polling thread uses it and then
     * sets it back to zero.
     */
    private long manualDelayTime = 0L;

    public void stopPreview(long millisDelay, OnPreviewCloseListener listener) {
        manualDelayTime = millisDelay;
        stopPreview(listener);
    }

    @Override
    public void stopPreview(OnPreviewCloseListener listener) {
        NativePlayer.stopPlay();//停止播放
        new Thread(new Runnable() {
            @Override
            public void run() {
                MjpegProvider.getInstance().close();//如果是mjpeg 的话，就要关闭
            }
        }).start();
        stopRecording();//停止录像
        if (this.listener != null) {
            this.listener.onPreviewStop();
        }
        isPreviewing = false;
        isMoLinkStreaming = false;
        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Only ends the MoLink frame loop. Recording is not stopped and no listener is told.
     */
    public void stopMoLinkPreview()
    {
        isMoLinkStreaming = false;
    }

    /**
     * Is true only after at least one MoLink frame has been decoded and handed on, and goes false
     * when moLinkStream exits.
     */
    public boolean isMoLinkPreview() {
        return isMoLinkPreview;
    }


    @Override
    public void saveVideoToGallery() {

    }

    @Override
    public void setSwitchCamera(boolean is) {

    }


    @Override
    public void startRecording(OnRecordingStateListener listener) {
        // Does nothing, and never calls the listener, until the first frame has arrived. The size
        // comes from the MoLink config or the Wi-Fi config, depending on the device type.
        if (isPreviewing) {
            if (GlobalState.isMoLinkDevice) {
                PreviewManager.getInstance().startRecord(0, MoLinkWifiDeviceConfig.get().streamWidth, MoLinkWifiDeviceConfig.get().streamHeight, listener);
            } else {
                PreviewManager.getInstance().startRecord(0, WifiDeviceConfig.get().wifiResolutionWidth, WifiDeviceConfig.get().wifiResolutionHeight, listener);
            }
        }
    }

    @Override
    public void stopRecording() {
        PreviewManager.getInstance().stopRecord();
    }

    @Override
    public boolean isRecord() {
        return PreviewManager.getInstance().isRecord();
    }

    @Override
    public void onRecordError() {
        PreviewManager.getInstance().onRecordError();
    }

    @Override
    public void switchAudio(boolean open) {

    }

    @Override
    public int getRecordTime() {
        return PreviewManager.getInstance().getRecordTime();
    }

    @Override
    public void takePicture(OnTakePhotoStateListener listener) {
        // Follows the same rule as recording: it is ignored before the first frame, and the size
        // comes from the config that matches the device type.
        if (isPreviewing) {
            if (GlobalState.isMoLinkDevice) {
                PreviewManager.getInstance().takePhoto(MoLinkWifiDeviceConfig.get().streamWidth, MoLinkWifiDeviceConfig.get().streamHeight, listener);
            } else {
                PreviewManager.getInstance().takePhoto(WifiDeviceConfig.get().wifiResolutionWidth, WifiDeviceConfig.get().wifiResolutionHeight, listener);
            }
        }
    }

    @Override
    public void rotateVideo() {
        DDLog.w("ispreview:" + isPreviewing);
        if (isPreviewing)
            PreviewManager.getInstance().rotate();
    }

    @Override
    public void onActivityResume() {
        // Clears the pause flag first. If the thread already exists, this is what lets it
        // reconnect, because startPreview will not start a new thread.
        isPause = false;
        startPreview();
    }

    @Override
    public void onActivityPause() {
        // The pause flag is set before stopping, so that once the playback call returns the loop
        // waits and does not reconnect straight away.
        isPause = true;
        stopPreview(null);

        PreviewManager.getInstance().onPause();
    }

    @Override
    public void onActivityDestroy() {
        // The loop checks isDestroy at the top of each pass and after each sleep, so it exits
        // after the playback call returns.
        stopPreview(null);
        isDestroy = true;
    }

    @Override
    public void switchResolution() {

    }

    @Override
    public boolean isPreviewing() {
        return isPreviewing;
    }

    @Override
    public void onSwitch() {
        // Points LocalJpegPlayer's frames back at this controller's yuvListener.
        LocalJpegPlayer.setYuvListener(yuvListener);
    }
}
