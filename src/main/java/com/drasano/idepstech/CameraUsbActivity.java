/*
 * Shows the live picture from a directly attached USB camera and reacts to USB state changes
 * reported by the shared UsbCameraReceiver singleton. Frames enter through onFrameCallback. MJPEG
 * frames go to LocalJpegPlayer, whose decoded YUV comes back through yuvListener. Other frames are
 * converted with NativePlayer.yuyvToI420 into I420 planes and passed to that same listener, which
 * forwards every frame to PreviewManager. Photo and recording commands act only while the receiver
 * reports STATE_PREVIEWING, and they use the current size from UsbDeviceConfig. When the USB
 * device goes away and a Wi-Fi device is connected, the activity opens the Wi-Fi camera screen and
 * finishes.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.UsbDeviceConfig;
import com.torrelin.baselib.listeners.OnYuvListener;
import com.drasano.ffmpeg.NativePlayer;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.listeners.OnUsbCameraListener;
import com.drasano.idepstech.view.Android10NotSupportDialog;
import com.drasano.jpeg.LocalJpegPlayer;

/**
 * 正常usb相机 直接连接usb相机
 */
public class CameraUsbActivity extends BaseCameraActivity implements OnUsbCameraListener {
    private Android10NotSupportDialog android10NGDialog;
    private View bgTakePhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.bgTakePhoto = findViewById(R.id.view_bg_take_photo);
        NativePlayer.init(this, new Handler());
        // The static decoder is destroyed and then initialised on every creation, so its listener
        // is attached to a freshly initialised decoder.
        LocalJpegPlayer.destory();
        LocalJpegPlayer.init();
        LocalJpegPlayer.setYuvListener(yuvListener);
        // Registration is undone in onDestroy, so the singleton stops calling back into a
        // destroyed activity.
        UsbCameraReceiver.getInstance().addUsbCallback(this);
        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });
        PreviewManager.getInstance().setBgTakePhoto(bgTakePhoto);
    }

    @Override
    public void onTakePhoto() {
        // Taps are ignored while a capture is still in progress, so overlapping photo requests are
        // never started.
        if (PreviewManager.getInstance().isTakePhoto()) return;
        if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            PreviewManager.getInstance().takePhoto(UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height, takePhotoListener);
        }
    }

    @Override
    public void onRecordVideo() {
        if (PreviewManager.getInstance().isRecord()) {
            // A recording whose time is 2 or less is not stopped; a warning toast is shown and
            // recording continues.
            if (PreviewManager.getInstance().getRecordTime() > 2) {
                PreviewManager.getInstance().stopRecord();
            } else {
                MyToast.showWarn(CameraUsbActivity.this, getResources().getString(R.string.txt_record_too_less));
            }
        } else {
            if (UsbCameraReceiver.getInstance().getState() == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
                PreviewManager.getInstance().startRecord(1, UsbDeviceConfig.get().getCurSize().width, UsbDeviceConfig.get().getCurSize().height, recordListener);
                // The recording UI is switched only when startRecord was actually reached, that
                // is, while previewing.
                setRecordingUI(true);
            }
        }
    }

    @Override
    public void onForceStopRecord() {
        if (PreviewManager.getInstance().isRecord()) PreviewManager.getInstance().stopRecord();
    }

    @Override
    public void onWifiSwitchCamera() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UsbCameraReceiver.getInstance().removeCallback(this);
    }

    @Override
    public void onWifiConnectStateChanged(boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        if (isConnect) {
            if (GlobalState.isWifiDeviceConnected && !UsbCameraReceiver.getInstance().isConnect()) {
                //wifi设备已经连接，并且usb未监测到设备，才跳转
                startActivity(new Intent(this, CameraWifiActivity.class));
                finish();
            }
        }
    }

    /**
     * Single sink for decoded frames: it receives output from LocalJpegPlayer and the converted
     * YUYV frames from onFrameCallback, and hands them to PreviewManager.
     */
    private OnYuvListener yuvListener = new OnYuvListener() {
        @Override
        public void onYuvCallback(byte[] bytesY, byte[] bytesU, byte[] bytesV, int width, int height) {
            PreviewManager.getInstance().onPreviewData(bytesY, bytesU, bytesV, width, height);
        }
    };

    @Override
    public void onStateChanged(UsbCameraReceiver.UsbState state) {
        if (state == UsbCameraReceiver.UsbState.STATE_PREVIEWING) {
            mainHandler.sendEmptyMessage(1);
            checkAndroid10NgDialog();
        } else if (state == UsbCameraReceiver.UsbState.STATE_DETACHED || state == UsbCameraReceiver.UsbState.STATE_NONE) {
            // On detach or loss of state, any recording is stopped and the preview cleared before
            // deciding whether to switch to the Wi-Fi screen.
            PreviewManager.getInstance().stopRecord();
            checkConnect();
            PreviewManager.getInstance().clearView();
            if (GlobalState.isWifiDeviceConnected) {
                startActivity(new Intent(this, CameraWifiActivity.class));
                finish();
            }
        } else if (state == UsbCameraReceiver.UsbState.STATE_ATTACHED) {
            showLoadingDialog();
            checkConnect();
            checkAndroid10NgDialog();
        }
    }

    private void checkAndroid10NgDialog() {
        // The dialog is shown only when the global flag is set and the activity is not finishing.
        // It is created once and reused, shown only if not already visible, and any exception
        // while showing it is swallowed.
        if (GlobalState.isAndroid10TargetOver28 && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (null == android10NGDialog) {
                            android10NGDialog = new Android10NotSupportDialog(CameraUsbActivity.this);
                        }
                        if (!android10NGDialog.isShowing()) {
                            android10NGDialog.show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onFrameCallback(byte[] yuvBytes, boolean isMJPEG, int width, int height) {
        // Frames are dropped until the supported size list has been filled in UsbDeviceConfig.
        if (UsbDeviceConfig.get().getSupportSizes() == null) return;
        if (isMJPEG) {
            LocalJpegPlayer.decode(yuvBytes, yuvBytes.length);
        } else {
            // I420 needs a full-size Y plane and quarter-size U and V planes: a 640x480 frame
            // gives Y of 307200 bytes and U and V of 76800 bytes each.
            byte[] Y = new byte[width * height];
            byte[] U = new byte[width * height / 4];
            byte[] V = new byte[width * height / 4];
            NativePlayer.yuyvToI420(yuvBytes, width, height, Y, U, V);
            yuvListener.onYuvCallback(Y, U, V, width, height);
        }
    }
}
