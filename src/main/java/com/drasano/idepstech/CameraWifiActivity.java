/*
 * Shows a Wi-Fi camera's live stream and drives photo capture, recording, exposure, zoom and
 * camera or resolution switching through a WifiCameraController, while keeping the "not connected"
 * and "no image" dialogs in step with the link state. Recording and preview callbacks from the
 * controller are turned into message codes and handled by mainHandler, which makes every resulting
 * UI change. Link changes arrive through onWifiConnectStateChanged, which starts or stops preview,
 * hands over to CameraUsbActivity when only a USB camera is present, and for devices flagged
 * isMoLinkDevice maps hardware key presses onto the same actions as the on-screen buttons.
 * onCreate registers with WifiDeviceConfig and GlobalListener, and onDestroy removes those
 * registrations and clears the MoLink key listener. The flags isTakePhoto, isCameraSwitching and
 * isSetResolution keep a second request from starting while one is still running.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.MoLinkWifiDeviceConfig;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.OnWifiResponseListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.wifi.MoLinkController;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;

/**
 * Implements OnWifiResponseListener so that WifiDeviceConfig.get().addCallback(this) can deliver
 * onGetInfo, and OnUsbAttachListener so that a USB camera plugged in while no Wi-Fi device is
 * linked moves the user to the USB screen.
 */
public class CameraWifiActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener
        , GlobalListener.OnUsbAttachListener {
    /**
     * Message codes for mainHandler. Each distinct value picks a branch in handleMessage, and
     * USB_PREVIEWING shares its branch with WIFI_PREVIEWING, as USB_PREVIEW_START does with
     * WIFI_PREVIEW_START.
     */
    private final int USB_PREVIEWING = 1;
    private final int WIFI_PREVIEWING = 2;
    private final int RECORD_START = 3;
    private final int RECORDING = 4;
    private final int RECORD_STOP = 5;
    private final int RECORD_ERROR = 6;
    private final int USB_PREVIEW_START = 7;
    private final int USB_PREVIEW_STOP = 8;
    private final int WIFI_PREVIEW_START = 9;
    private final int WIFI_PREVIEW_STOP = 10;
    private final int RECREATE_ACTIVITY = 11;
    private JfGLSurfaceView wifiPreviewView;
    private WifiCameraController wifiCameraController;
    /**
     * Set to true when a capture is requested and set back to false on the UI thread by the
     * capture callbacks. While it is true, takePhoto returns at once.
     */
    private boolean isTakePhoto = false;
    /**
     * Tracks whether the control overlay is shown. onGetInfo changes layoutBottom only while this
     * is true, so device info arriving late does not bring back controls the user has hidden.
     */
    private boolean isButtonsShow = true;
    /**
     * Set to true while a non-MoLink camera switch waits for the setNextResolution reply. Further
     * switch taps return early until the reply clears it.
     */
    private boolean isCameraSwitching = false;
    /**
     * Set to true in onPause and to false in onResume. MoLink hardware key events are dropped
     * while it is true.
     */
    private boolean isPause = false;
    /**
     * Set to true while a MoLink resolution change is in flight. It is cleared by either the
     * onSuccess or the onFailed callback of nextResolution.
     */
    private boolean isSetResolution = false;
    private TextView tvFwVersion;

    /**
     * Each recording event is posted to mainHandler rather than touching views here, so the UI
     * work runs on the handler's thread whatever thread the controller calls from.
     */
    private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int second) {
            // arg1 carries the elapsed seconds, which the RECORDING branch formats with
            // FormatUtil.getFormatTime for tvRecordTime.
            Message message = new Message();
            message.what = RECORDING;
            message.arg1 = second;
            mainHandler.sendMessage(message);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String message) {
            Message handlerMessage = new Message();
            handlerMessage.what = RECORD_ERROR;
            // Only the exact text "not support" is replaced by a localized message. Any other text
            // is passed on as is and appended to the failure toast.
            if (message.equals("not support")) {
                handlerMessage.obj = getResources().getString(R.string.txt_your_phone_not_support);
            } else {
                handlerMessage.obj = message;
            }
            mainHandler.sendMessage(handlerMessage);
        }

        @Override
        public void onRecordResolutionChanged() {
            // The warning is shown right here with a 4000 ms duration, not through mainHandler.
            MyToast.showWarnWithTime(CameraWifiActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };
    /**
     * Preview events from the controller map onto handler codes. Start shows the loading spinner
     * and rechecks the link, previewing hides the spinner and any no-image dialog, and stop
     * rechecks the link.
     */
    private WifiCameraController.OnWifiCameraEventListener wifiCameraStateListener = new WifiCameraController.OnWifiCameraEventListener() {
        @Override
        public void onPreviewStart() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_START);
        }

        @Override
        public void onPreviewing() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEWING);
        }

        @Override
        public void onPreviewStop() {
            mainHandler.sendEmptyMessage(WIFI_PREVIEW_STOP);
        }

        @Override
        public void onReconnectFailed() {
          // The dialog is shown through runOnUiThread because this callback does not go through
          // mainHandler.
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  showNoImageErrorDialog();
              }
          });
        }
    };

    /**
     * Indicator icons set by setSwitchCameraUI from the current stream resolution; all three are
     * hidden when that method's conditions fail.
     */
    private ImageView ivSwitchCameraLeft, ivSwitchCameraCenter, ivSwitchCameraRight;
    private ImageButton btnSwitchCamera;
    private ImageView loadingView;
    /**
     * Both dialogs are created lazily and reused. Showing one dismisses the other, and both are
     * dismissed and set to null in onDestroy.
     */
    private OkDialog noConnectDialog;
    private OkDialog noImageDialog;

    protected ImageButton btnRotate;
    private ImageButton btnFocus;
    private ImageButton btnExposureReduce;
    private ImageButton btnExposureRestore;
    private ImageButton btnExposureAdd;


    private View bgTakePhoto;
    private ImageView imgBenchLine;

    private LinearLayout layoutBottom;
    private LinearLayout layoutCtrl;

    protected ImageButton btnGallery;
    protected ImageButton btnSetting;
    private ImageButton btnTakePic;
    private ImageButton btnRecord;
    protected ImageButton btnReturn;
    protected TextView tvRecordTime;
    protected ImageView imgLowPower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initView must run before checkConnect and the listener
        // registrations, because those touch views. configScreenSize must also run before
        // checkConnect, since the dialog size is taken from GlobalState.screenWidth and
        // screenHeight.
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);//控制它只会响应系统媒体音量
        setContentView(R.layout.activity_camera);
        // Keeps the display awake for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        configScreenSize();
        // Registers this activity for onGetInfo, which sets layoutBottom and the switch button
        // once device info is fetched. It is removed in onDestroy.
        WifiDeviceConfig.get().addCallback(this);
        checkConnect();
        GlobalListener.addUsbAttachListener(this);
        // Each global preview state change re-evaluates the resolution icons. GlobalListener holds
        // a single preview listener, which onDestroy sets to null.
        GlobalListener.setPreviewListener(new GlobalListener.OnPreviewListener() {
            @Override
            public void onStartRequestPreview() {
                setSwitchCameraUI();
            }

            @Override
            public void onPreviewing() {
                setSwitchCameraUI();
            }

            @Override
            public void onStopPreview() {
                setSwitchCameraUI();
            }

        });
    }


    /**
     * Hands the GL surface to the PreviewManager singleton, whose single-tap callback toggles the
     * control overlay through onShowViewTap. It then binds each button to its handler.
     */
    private void initView() {
        wifiPreviewView = findViewById(R.id.wifi_camera_view);
        // The controller reports preview events through wifiCameraStateListener, which feeds
        // mainHandler.
        wifiCameraController = new WifiCameraController(this, wifiCameraStateListener);
        PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
        PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
            @Override
            public void onSingleTouched() {
                onShowViewTap();
            }
        });

        ivSwitchCameraLeft = findViewById(R.id.iv_switch_camera_left);
        ivSwitchCameraCenter = findViewById(R.id.iv_switch_camera_center);
        ivSwitchCameraRight = findViewById(R.id.iv_switch_camera_right);
        layoutBottom = findViewById(R.id.layout_bottom);
        layoutCtrl = findViewById(R.id.layout_ctrl);


        btnExposureAdd = findViewById(R.id.btn_exposure_add);
        btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
        btnExposureRestore = findViewById(R.id.btn_exposure_restore);
        btnFocus = findViewById(R.id.btn_focus);
        imgBenchLine = findViewById(R.id.img_bench_line);
        tvFwVersion=findViewById(R.id.tv_fw_version);
        btnExposureAdd.setOnClickListener(this);
        btnExposureReduce.setOnClickListener(this);
        btnExposureRestore.setOnClickListener(this);
        btnFocus.setOnClickListener(this);

        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        btnSwitchCamera.setOnClickListener(this);

        loadingView = findViewById(R.id.img_loading);

        btnGallery = findViewById(R.id.btn_media_gallery);
        btnSetting = findViewById(R.id.btn_setting);
        btnRotate = findViewById(R.id.btn_rotate);
        btnTakePic = findViewById(R.id.btn_take_picture);
        imgLowPower = findViewById(R.id.img_low_power);
        bgTakePhoto = findViewById(R.id.view_bg_take_photo);
        PreviewManager.getInstance().setBgTakePhoto(bgTakePhoto);
        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                startActivity(new Intent(CameraWifiActivity.this, MediaGalleryActivity.class));
            }
        });

        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                // Recording and preview are stopped before leaving. The settings screen used is
                // MoLinkSettingActivity when connect type is 0 and the last device was MoLink;
                // otherwise it is SettingActivity.
                wifiCameraController.stopRecording();
                wifiCameraController.stopPreview(null);
                if (SPHelper.getInstance().getConnectType() == 0 && SPHelper.getInstance().isLastMoLinkDevice()) {
                    startActivity(new Intent(CameraWifiActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivity(new Intent(CameraWifiActivity.this, SettingActivity.class));
                }

            }
        });

        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                // If checkPermission has to request the storage permission, it returns false and
                // this tap does nothing more; the capture is not retried from this handler.
                if (checkPermission()) {
                    takePhoto();
                }
            }
        });

        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                if (checkPermission()) {
                    record();
                }
            }
        });

        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0F), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
    }

    @Override
    public void onBackPressed() {
        DDLog.i("onBackPressed");
        wifiCameraController.stopRecording();
        wifiCameraController.stopPreview(new OnPreviewCloseListener() {
            @Override
            public void onClosed() {

            }

            @Override
            public void onError(String errorInfo) {

            }
        });
        finish();
    }

    @Override
    public void onClick(View v) {
        // Handles only the views registered with this listener. The gallery, setting, capture and
        // record buttons use ScaleClickListener instead.
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_rotate:
                wifiCameraController.rotateVideo();
                break;
            case R.id.btn_exposure_add:
                // The exposure replies are ignored, so nothing on screen reflects whether the
                // change worked.
                WifiDeviceConfig.get().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }

                });
                break;
            case R.id.btn_exposure_reduce:
                WifiDeviceConfig.get().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {

                    }

                });
                break;
            case R.id.btn_exposure_restore:
                WifiDeviceConfig.get().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean aBoolean) {
                    }

                });
                break;
            case R.id.btn_focus:
                // Toggles only the bench line overlay between VISIBLE and GONE; no command goes to
                // the camera here.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_switch_camera:
                // Switching needs a linked Wi-Fi device. MoLink devices cycle the stream
                // resolution through MoLinkController, and other devices switch camera through
                // WifiDeviceConfig.
                if (GlobalState.isWifiDeviceConnected) {
                    if (GlobalState.isMoLinkDevice) {
                        // Each of these must hold before a MoLink change starts: a known non-zero
                        // stream size, no change already pending, and an active MoLink preview.
                        if (MoLinkWifiDeviceConfig.get().streamWidth == 0 || MoLinkWifiDeviceConfig.get().streamHeight == 0) {
                            return;
                        }
                        if (isSetResolution) {
                            return;
                        }
                        if (!wifiCameraController.isMoLinkPreview()) {
                            return;
                        }
                        // The flag is set before anything is stopped, so a second tap during the
                        // change returns at the isSetResolution check.
                        isSetResolution = true;
                        wifiCameraController.stopRecording();
                        wifiCameraController.stopMoLinkPreview();
                        DDLog.e("开始切换分辨率");
                        MoLinkController.nextResolution(new MoLinkController.SetParamsListener() {
                            @Override
                            public void onSuccess() {
                                DDLog.e("设置成功");
                                isSetResolution = false;
                            }

                            @Override
                            public void onFailed() {
                                DDLog.e("设置失败");
                                isSetResolution = false;
                            }
                        });

                    } else {
                        // The non-MoLink path also requires device info to have been fetched and
                        // no switch to be pending.
                        if (wifiCameraController == null) {
                            return;
                        }
                        if (!GlobalState.isWifiDeviceConnected) {
                            return;
                        }
                        if (!WifiDeviceConfig.get().isGetDeviceInfo) {
                            return;
                        }
                        if (isCameraSwitching) {
                            return;
                        }
                        // Nothing else happens when switchCamera() returns false.
                        if (WifiDeviceConfig.get().switchCamera()) {
                            isCameraSwitching = true;
                            wifiCameraController.stopRecording();
                            // Preview is stopped with a 500L argument and the controller is marked
                            // as switching before the next resolution is requested. The reply
                            // clears both, whatever Boolean it carries.
                            wifiCameraController.stopPreview(500L, null);
                            wifiCameraController.setSwitchCamera(true);
                            WifiDeviceConfig.get().setNextResolution(new OnResponseListener<Boolean>() {
                                @Override
                                public void onResponse(Boolean aBoolean) {
                                    isCameraSwitching = false;
                                    wifiCameraController.setSwitchCamera(false);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On API 23 and above, if WRITE_EXTERNAL_STORAGE is not granted, this requests it with request
     * code 100 and returns false. Below API 23 it always returns true.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only while previewing. Starting sets the recording icon and locks the leaving buttons
     * at once, and the RECORD_START message later shows the timer. Stopping needs getRecordTime()
     * above 2: at 2 a too-short warning appears and recording goes on, at 3 it stops.
     * setRecordingUI(false) waits for the RECORD_STOP message.
     */
    private void record() {
        if (wifiCameraController.isPreviewing()) {
            if (!wifiCameraController.isRecord()) {
                wifiCameraController.startRecording(recordingStateListener);
                btnRecord.setImageResource(R.mipmap.img_btn_recording);
                setRecordingUI(true);
            } else {
                if (wifiCameraController.getRecordTime() > 2) {
                    wifiCameraController.stopRecording();
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                } else {
                    MyToast.showWarn(CameraWifiActivity.this, getResources().getString(R.string.txt_record_too_less));
                }
            }
        }
    }

    /**
     * The flag is set before takePicture so that a second tap, or a hardware key press, during a
     * capture returns early. onStart dims the button to 0.4 alpha until a callback restores it.
     */
    private void takePhoto() {
        if (isTakePhoto) {
            return;
        }
        if (!wifiCameraController.isPreviewing()) {
            return;
        }
        isTakePhoto = true;
        OnTakePhotoStateListener onTakePhotoStateListener = new OnTakePhotoStateListener() {
            @Override
            public void onStart() {
                btnTakePic.setAlpha(0.4f);
            }

            @Override
            public void onTakePhoto(boolean isSuccess) {
                DDLog.i("拍照成功：" + isSuccess);
                // On success the flag and alpha are reset on the UI thread; the error path resets
                // them as well and shows a toast with errorInfo appended.
                if (isSuccess) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isTakePhoto = false;
                            btnTakePic.setAlpha(1f);
                        }
                    });

                }
            }

            @Override
            public void onError(String errorInfo) {
                DDLog.e("拍照失败:" + errorInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast.showFail(CameraWifiActivity.this, getString(R.string.txt_take_picture_failed) + ":" + errorInfo);
                        isTakePhoto = false;
                        btnTakePic.setAlpha(1f);
                    }
                });

            }
        };
        wifiCameraController.takePicture(onTakePhotoStateListener);
    }

    /**
     * Makes the camera-out toast appear once per detachment. It is cleared on disconnect and on
     * every heartbeat.
     */
    private boolean isCameraOut = false;

    @Override
    public void onWifiConnectStateChanged(final boolean isConnect) {
        super.onWifiConnectStateChanged(isConnect);
        setSwitchCameraUI();

        if (!isConnect) {
            isCameraOut = false;
        }
        // With Wi-Fi gone and a USB camera attached, the USB screen is opened. There is no return
        // after finish(), so the steps below still run.
        if (!isConnect && UsbCameraReceiver.getInstance().isConnect()) {
            /*跳转到usb页面*/
            startActivity(new Intent(CameraWifiActivity.this, CameraUsbActivity.class));
            finish();
        }
        // On connect, checkErrorCamera runs before startPreview. On disconnect, preview and
        // recording stop and the low-power icon is hidden. Either way checkConnect updates the
        // dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnect) {
                    checkErrorCamera();
                    wifiCameraController.startPreview();
                } else {
                    wifiCameraController.stopPreview(null);
                    wifiCameraController.stopRecording();
                    dismissLowPowerImg();
                }
                checkConnect();
            }
        });
        // The switch button stays hidden until onGetConfig reports isDual. Key presses reach the
        // same handlers as the notify callbacks: onKeyZoomIn calls onNotifyScaleToSmall and
        // onKeyZoomOut calls onNotifyScaleToBig.
        if (isConnect && GlobalState.isMoLinkDevice) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnSwitchCamera.setVisibility(View.GONE);
                }
            });
            MoLinkController.setKeyButtonListener(new MoLinkController.KeyButtonListener() {
                @Override
                public void onKeyPhoto() {
                    if (isPause) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotifyTakePhoto();
                        }
                    });

                }

                @Override
                public void onKeyVideo() {
                    if (isPause) {
                        return;

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotifyRecord();
                        }
                    });


                }

                @Override
                public void onKeyZoomIn() {
                    if (isPause) {
                        return;

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotifyScaleToSmall();
                        }
                    });


                }

                @Override
                public void onKeyZoomOut() {
                    if (isPause) {
                        return;

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onNotifyScaleToBig();
                        }
                    });


                }

                @Override
                public void onGetConfig(MoLinkWifiDeviceConfig moLinkWifiDeviceConfig) {
                    // Visibility is read from MoLinkWifiDeviceConfig.get().isDual, not from the
                    // passed object, which only has to be non-null. The isFinishing check and the
                    // catch guard against a config arriving as the activity closes.
                    if (moLinkWifiDeviceConfig != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isFinishing()) {
                                        btnSwitchCamera.setVisibility(MoLinkWifiDeviceConfig.get().isDual ? View.VISIBLE : View.GONE);
                                    }
                                } catch (Exception ignored) {

                                }

                            }
                        });

                    }
                }
            });
        }
    }

    /**
     * Uses layoutCtrl's visibility as the state. Hiding slides the controls out to the right and
     * hides the return and switch buttons. The bottom bar moves only when isWMS010() is true.
     * Showing brings the switch button back only for dual or isWF070SJ devices with info fetched,
     * or for dual MoLink devices.
     */
    private void onShowViewTap() {
        if (layoutCtrl.getVisibility() == View.VISIBLE) {
            isButtonsShow = false;
            AnimationUtil.transOutRight(layoutCtrl);
            btnReturn.setVisibility(View.GONE);
            if (WifiDeviceConfig.get().isWMS010()) {
                AnimationUtil.transOutBottom(layoutBottom);
            }
            btnSwitchCamera.setVisibility(View.GONE);
        } else {
            isButtonsShow = true;
            AnimationUtil.transInRight(layoutCtrl);
            btnReturn.setVisibility(View.VISIBLE);
            if (WifiDeviceConfig.get().isWMS010()) {
                AnimationUtil.transInBottom(layoutBottom);
            }
            if ((WifiDeviceConfig.get().isGetDeviceInfo &&
                    (WifiDeviceConfig.get().isDualCamera() || WifiDeviceConfig.get().isWF070SJ()))
                    ||
                    (GlobalState.isMoLinkDevice && MoLinkWifiDeviceConfig.get().isDual)
            ) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The visibility check means repeated WIFI_PREVIEW_START messages do not restart the spin.
     * bringToFront keeps the spinner drawn above the GL surface.
     */
    private void showLoadingView() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    /**
     * The animation is cleared even when the view was already gone.
     */
    private void hideLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            loadingView.clearAnimation();
        }
    }

    /**
     * The handler is built during field setup with no explicit Looper, so it binds to the thread
     * that creates the activity. Messages that arrive once the activity is finishing are ignored.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return false;
            }
            switch (msg.what) {
                case USB_PREVIEWING:
                case WIFI_PREVIEWING:
                    DDLog.e("previewing...");
                    hideLoadingView();
                    if (noImageDialog != null) {
                        if (noImageDialog.isShowing()) {
                            noImageDialog.dismiss();
                        }
                    }
                    break;
                case RECORD_START:
                    DDLog.w("录制开始");
                    btnRecord.setImageResource(R.mipmap.img_btn_recording);
                    tvRecordTime.setVisibility(View.VISIBLE);
                    break;
                case RECORDING:
                    tvRecordTime.setText(FormatUtil.getFormatTime(msg.arg1));
                    break;
                case RECORD_STOP:
                    DDLog.i(" 录制结束 ");
                    tvRecordTime.setVisibility(View.INVISIBLE);
                    tvRecordTime.setText("00:00:00");
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    setRecordingUI(false);
                    PreviewManager.getInstance().onRecordEnd();
                    break;
                case RECORD_ERROR:
                    // The controller is told first, then the failure text is shown with msg.obj
                    // appended straight after it, with no separator.
                    wifiCameraController.onRecordError();
                    MyToast.showFail(CameraWifiActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                    setRecordingUI(false);
                    btnRecord.setImageResource(R.mipmap.img_btn_record);
                    break;
                case USB_PREVIEW_START:
                // After showing the spinner, control continues into the WIFI_PREVIEW_STOP branch,
                // so checkConnect runs a second time.
                case WIFI_PREVIEW_START:
                    checkConnect();
                    showLoadingView();
                    // falls through
                case WIFI_PREVIEW_STOP:
                    checkConnect();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * synchronized covers only the posting of the Runnable; the work itself runs on the UI thread.
     * Connect type 0 is judged by GlobalState.isWifiDeviceConnected and type 1 by
     * UsbCameraReceiver. When the selected link is down, the dialog is shown, the no-image dialog
     * is dismissed and the spinner is hidden; otherwise the dialog is dismissed.
     */
    private synchronized void checkConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (noConnectDialog == null) {
                    if (SPHelper.getInstance().getConnectType() == 1) {
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect),
                                getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_device_not_connect),
                                getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {
                            }
                        });
                    }
                    // The size is set once, when the dialog is created. For a 2400x1080 screen
                    // state it is 960 by 864.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, GlobalState.screenHeight * 4 / 5);
                }
                // The text is refreshed on every call because the connect type may have changed
                // since the dialog was built.
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == 1 ? getString(R.string.txt_usb_not_connect_dialog) : getString(R.string.txt_device_not_connect_to_setting));
                if ((SPHelper.getInstance().getConnectType() == 0 && !GlobalState.isWifiDeviceConnected) || (SPHelper.getInstance().getConnectType() == 1 && !UsbCameraReceiver.getInstance().isConnect())) {
                    if (!noConnectDialog.isShowing()) {
                        noConnectDialog.show();
                        if (noImageDialog != null && noImageDialog.isShowing()) {
                            noImageDialog.dismiss();
                        }
                    }
                    hideLoadingView();
                } else {
                    if (noConnectDialog.isShowing()) {
                        noConnectDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Icons are shown only when isWF060Three() is true and a preview is running. Known sizes map
     * as follows: 1600x1200 shows center A, 1920x1078 center B, 1920x1072 center C, 1920x720 left
     * A and right B, and 1920x712 left A and right C. Any other size leaves the icons as they
     * were.
     */
    private void setSwitchCameraUI() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!WifiDeviceConfig.get().isWF060Three() || !GlobalListener.isPreviewing) {
                    ivSwitchCameraLeft.setVisibility(View.INVISIBLE);
                    ivSwitchCameraCenter.setVisibility(View.GONE);
                    ivSwitchCameraRight.setVisibility(View.INVISIBLE);
                    return;
                }
                int width = WifiDeviceConfig.get().wifiResolutionWidth;
                int height = WifiDeviceConfig.get().wifiResolutionHeight;
                if (width == 1600 && height == 1200) {
                    ivSwitchCameraLeft.setVisibility(View.INVISIBLE);
                    ivSwitchCameraCenter.setVisibility(View.VISIBLE);
                    ivSwitchCameraCenter.setImageResource(R.mipmap.img_icon_camera_switch_a);
                    ivSwitchCameraRight.setVisibility(View.INVISIBLE);
                } else if (width == 1920 && height == 1078) {
                    ivSwitchCameraLeft.setVisibility(View.INVISIBLE);
                    ivSwitchCameraCenter.setVisibility(View.VISIBLE);
                    ivSwitchCameraCenter.setImageResource(R.mipmap.img_icon_camera_switch_b);
                    ivSwitchCameraRight.setVisibility(View.INVISIBLE);
                } else if (width == 1920 && height == 1072) {
                    ivSwitchCameraLeft.setVisibility(View.INVISIBLE);
                    ivSwitchCameraCenter.setVisibility(View.VISIBLE);
                    ivSwitchCameraCenter.setImageResource(R.mipmap.img_icon_camera_switch_c);
                    ivSwitchCameraRight.setVisibility(View.INVISIBLE);
                } else if (width == 1920 && height == 720) {
                    ivSwitchCameraLeft.setVisibility(View.VISIBLE);
                    ivSwitchCameraLeft.setImageResource(R.mipmap.img_icon_camera_switch_a);
                    ivSwitchCameraCenter.setVisibility(View.GONE);
                    ivSwitchCameraRight.setVisibility(View.VISIBLE);
                    ivSwitchCameraRight.setImageResource(R.mipmap.img_icon_camera_switch_b);
                } else if (width == 1920 && height == 712) {
                    ivSwitchCameraLeft.setVisibility(View.VISIBLE);
                    ivSwitchCameraLeft.setImageResource(R.mipmap.img_icon_camera_switch_a);
                    ivSwitchCameraCenter.setVisibility(View.GONE);
                    ivSwitchCameraRight.setVisibility(View.VISIBLE);
                    ivSwitchCameraRight.setImageResource(R.mipmap.img_icon_camera_switch_c);
                }

            }
        });

    }

    /*连接成功 设备没有图像输出*/
    private void showNoImageErrorDialog() {
        // The dialog is built once, with texts chosen by connect type 1 or 0. The bad-state report
        // is posted to HttpPresenter on every call, even when the dialog is already showing, and
        // its result is ignored.
        if (isFinishing()) {
            return;
        }
        if (noImageDialog == null) {
            if (SPHelper.getInstance().getConnectType() == 1) {
                noImageDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_usb_no_image_title),
                        getString(R.string.txt_usb_no_image_content), getString(R.string.txt_depstech_email));
            } else if (SPHelper.getInstance().getConnectType() == 0) {
                noImageDialog = new OkDialog(CameraWifiActivity.this, getString(R.string.txt_wifi_no_image_title),
                        getString(R.string.txt_wifi_no_image_content), getString(R.string.txt_depstech_email));
            }
        }
        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            if (noConnectDialog != null && noConnectDialog.isShowing()) {
                noConnectDialog.dismiss();
            }
        }

        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "", new OnResultListener<String>() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        if (config.isGetDeviceInfo) {
            if (config.isWMS010()) {

                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.VISIBLE);
                }
            } else {

                if (isButtonsShow) {
                    layoutBottom.setVisibility(View.GONE);
                    imgBenchLine.setVisibility(View.GONE);
                }
            }
            if ((config.isDualCamera() || config.isWF070SJ()) &&
                    SPHelper.getInstance().getConnectType() == 0
            ) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            } else {
                btnSwitchCamera.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A device whose info is fetched but whose supported resolution list is null or empty is
     * treated as having no image. This runs on connect and on resume.
     */
    private void checkErrorCamera() {
        if (WifiDeviceConfig.get().isGetDeviceInfo && (
                WifiDeviceConfig.get().wifiSupportResolutionList == null ||
                        WifiDeviceConfig.get().wifiSupportResolutionList.size() == 0)) {
            showNoImageErrorDialog();
        }
    }

    @Override
    public void onUsbAttached() {
        if (!GlobalState.isWifiDeviceConnected) {
            if (UsbCameraReceiver.getInstance().isConnect()) {
                startActivity(new Intent(CameraWifiActivity.this, CameraUsbActivity.class));
                finish();
            }
        }

    }

    @Override
    public void onUsbDetached() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // isPause is cleared first so MoLink keys work again. The firmware version is shown only
        // in debug builds and only when device info and a version are present. The camera check
        // then runs before the controller resumes.
        isPause = false;
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().wifiCameraVersion != null){
            if (MyApplication.isDebug(this)){
                tvFwVersion.setVisibility(View.VISIBLE);
                tvFwVersion.setText("固件版本:"+WifiDeviceConfig.get().wifiCameraVersion);
            }else{
                tvFwVersion.setVisibility(View.GONE);
            }
        }else{
            tvFwVersion.setVisibility(View.GONE);
        }
        checkErrorCamera();
        wifiCameraController.onActivityResume();
    }

    @Override
    protected void onPause() {
        // isPause is set before the controller pauses, so key events stop right away. The
        // low-power icon is also dismissed.
        isPause = true;
        wifiCameraController.onActivityPause();
        dismissLowPowerImg();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onActivityPause is called here as well as in onPause.
        wifiCameraController.onActivityPause();
    }


    @Override
    protected void onDestroy() {
        // Undoes the registrations made here and in onCreate, and dismisses and drops both
        // dialogs. The global preview and MoLink key listeners are set to null so they stop
        // pointing at this activity.
        NetworkStateReceiver.getInstance().removeCallback(this);
        wifiCameraController.onActivityDestroy();
        if (noConnectDialog != null) {
            noConnectDialog.dismiss();
            noConnectDialog = null;
        }
        if (noImageDialog != null) {
            noImageDialog.dismiss();
            noImageDialog = null;
        }
        WifiDeviceConfig.get().removeCallback(this);
        GlobalListener.removeUsbAttachListener(this);
        GlobalListener.setPreviewListener(null);
        MoLinkController.setKeyButtonListener(null);
        super.onDestroy();
    }

    /**
     * Leaving actions are disabled while recording, and dimmed to 0.3 alpha.
     */
    private void setRecordingUI(boolean isRecording) {
        btnReturn.setEnabled(!isRecording);
        btnGallery.setEnabled(!isRecording);
        btnSetting.setEnabled(!isRecording);
        btnReturn.setAlpha(isRecording ? 0.3f : 1f);
        btnGallery.setAlpha(isRecording ? 0.3f : 1f);
        btnSetting.setAlpha(isRecording ? 0.3f : 1f);
    }

    /*获取屏幕size*/
    public void configScreenSize() {
        // In portrait the dimensions are swapped: a 1080x2400 portrait display stores screenWidth
        // 2400 and screenHeight 1080, the same values as in landscape. checkConnect sizes its
        // dialog from these.
        int currentOrientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            // 横屏
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }
        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    public void onNotifyRecord() {
        super.onNotifyRecord();
        record();
    }

    @Override
    public void onNotifyScaleToBig() {
        super.onNotifyScaleToBig();
        // The zoom steps pass a null listener, so no result comes back here.
        wifiCameraController.scaleToBig(null);
    }

    @Override
    public void onNotifyScaleToSmall() {
        super.onNotifyScaleToSmall();
        wifiCameraController.scaleToSmall(null);
    }

    @Override
    public void onNotifyTakePhoto() {
        super.onNotifyTakePhoto();
        takePhoto();
    }

    @Override
    public void onNotifyChangeResolution() {
        super.onNotifyChangeResolution();
        // A resolution change notice stops any recording in progress.
        wifiCameraController.stopRecording();
    }

    @Override
    public void onNotifyLowPowerHeartbeat() {
        // Shows the pulsing low-power icon and clears the camera-out flag, so a later detach warns
        // again.
        super.onNotifyLowPowerHeartbeat();
        showLowPowerImg();
        isCameraOut = false;
    }

    @Override
    public void onNotifyNormalHeartbeat() {
        // Preview restarts only when device info is fetched and the device was marked detached.
        // The low-power icon and camera-out flag are cleared before super runs.
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().isDeviceDetached) {
            wifiCameraController.startPreview();
        }
        dismissLowPowerImg();
        isCameraOut = false;
        super.onNotifyNormalHeartbeat();
    }

    @Override
    public void onNotifyCameraDetached() {
        // Stops recording and preview on every detach notice, but the warning toast appears only
        // on the first one until a heartbeat or disconnect clears isCameraOut.
        super.onNotifyCameraDetached();
        wifiCameraController.stopRecording();
        wifiCameraController.stopPreview(null);
        if (!isCameraOut) {
            isCameraOut = true;
            MyToast.showWarn(CameraWifiActivity.this, getResources().getString(R.string.txt_camera_out));
        }
    }

    /**
     * Tracks whether the low-power icon is animating, so repeated show or dismiss calls do
     * nothing.
     */
    private boolean isAnimating = false;

    private void showLowPowerImg() {
        // Starts the alpha animation only when it is not already running.
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    private void dismissLowPowerImg() {
        // Hides the icon and stops its animation only when it was started by showLowPowerImg.
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

}
