/*
 * Camera screen base that wires the preview surface, capture, recording, exposure and settings
 * controls, and shows device connection and recording state in the UI. The actual photo,
 * recording, camera switch and forced stop are left to subclasses through four abstract methods.
 * Preview and recording events reach the UI as numbered messages posted to mainHandler, and the
 * handler updates buttons, the timer text, the loading spinner and the two alert dialogs. The
 * connection type stored in SPHelper (0 for Wi-Fi, 1 for USB) picks the dialog texts and the
 * settings screen. Showing either the no-image or the no-connection dialog dismisses the other.
 */
package com.drasano.idepstech;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.config.WifiDeviceConfig;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.UsbCameraReceiver;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.opengl.JfGLSurfaceView;
import com.serenegiant.usb.Size;

public abstract class BaseCameraActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Message codes placed in Message.what for mainHandler; each case in its switch matches one of
     * these values.
     */
    public final int USB_PREVIEWING = 1;
    public final int WIFI_PREVIEWING = 2;
    public final int RECORD_START = 3;
    public final int RECORDING = 4;
    public final int RECORD_STOP = 5;
    public final int RECORD_ERROR = 6;
    public final int USB_PREVIEW_START = 7;
    public final int USB_PREVIEW_STOP = 8;
    public final int WIFI_PREVIEW_START = 9;
    public final int WIFI_PREVIEW_STOP = 10;

    protected ImageButton btnReturn;
    protected TextView tvRecordTime;
    protected ImageButton btnRotate;
    protected ImageButton btnGallery;
    protected ImageButton btnSetting;
    private JfGLSurfaceView glSurfaceView;
    private ImageButton btnRecord;
    private ImageButton btnTakePic;
    private ImageButton btnExposureAdd, btnExposureReduce, btnExposureRestore, btnFocus;
    protected ImageView imgLowPower;
    private LinearLayout layoutBottom;
    private LinearLayout layoutCtrl;
    private ImageView loadingView;
    private ImageButton btnSwitchCamera;
    private OkDialog noImageDialog;
    private OkDialog noConnectDialog;
    private ImageView imgBenchLine;
    private TextView tvFwVersion;

    /**
     * Request code for SettingActivity; onActivityResult only reads a returned size when the code
     * matches this one.
     */
    private final int REQUEST_SETTING = 100;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        initView();
    }

    private void initView() {
        glSurfaceView = findViewById(R.id.wifi_camera_view);
        // The GL surface is handed to the shared PreviewManager singleton, so the preview, rotate
        // and recording calls made through it use this view.
        PreviewManager.getInstance().setGlSurfaceView(glSurfaceView);

        layoutBottom = findViewById(R.id.layout_bottom);
        layoutCtrl = findViewById(R.id.layout_ctrl);
        //曝光功能
        btnExposureAdd = findViewById(R.id.btn_exposure_add);
        btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
        btnExposureRestore = findViewById(R.id.btn_exposure_restore);
        btnFocus = findViewById(R.id.btn_focus);
        imgBenchLine = findViewById(R.id.img_bench_line);
        tvFwVersion = findViewById(R.id.tv_fw_version);

        // Exposure, focus, camera switch, rotate and return buttons all go through this activity's
        // onClick switch.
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

        // Gallery, settings, photo and record buttons use ScaleClickListener and run their own
        // logic instead of going through onClick.
        btnGallery.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                startActivity(new Intent(BaseCameraActivity.this, MediaGalleryActivity.class));
            }
        });
        btnSetting.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // A running recording is asked to stop before either settings screen is opened.
                onForceStopRecord();
                // 0: wifi 连接
                if (SPHelper.getInstance().getConnectType() == 0
                        && SPHelper.getInstance().isLastMoLinkDevice()) {
                    startActivity(new Intent(BaseCameraActivity.this, MoLinkSettingActivity.class));
                } else {
                    startActivityForResult(new Intent(BaseCameraActivity.this, SettingActivity.class), REQUEST_SETTING);
                }
            }
        });
        btnRotate.setOnClickListener(this);
        btnTakePic.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                // checkPermission returns false while it asks for the storage permission, so a tap
                // without the permission only triggers the request and the user must tap again
                // once it is granted.
                if (checkPermission()) {
                    onTakePhoto();
                }
            }
        });

        tvRecordTime = findViewById(R.id.tv_record_time);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View view) {
                if (checkPermission()) {
                    onRecordVideo();
                }
            }
        });


        btnReturn = findViewById(R.id.btn_return);
        btnReturn.setOnClickListener(this);
        // Left padding of 40dp and 20dp on the other sides, converted to pixels.
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20f), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
    }


    @Override
    public void onClick(View v) {
        // Exposure changes are sent to the Wi-Fi device, and their Boolean replies are not acted
        // on.
        switch (v.getId()) {
            case R.id.btn_exposure_add:
                WifiDeviceConfig.get().addExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                    }
                });
                break;
            case R.id.btn_exposure_reduce:
                WifiDeviceConfig.get().reduceExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                    }
                });
                break;
            case R.id.btn_exposure_restore:
                WifiDeviceConfig.get().restoreExposure(new OnResponseListener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                    }
                });
                break;
            case R.id.btn_focus:
                // The focus button only toggles the bench-line overlay between VISIBLE and GONE.
                imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.btn_switch_camera:
                onWifiSwitchCamera();
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_rotate:
                PreviewManager.getInstance().rotate();
                break;
        }
    }

    /**
     * Storage permission is checked at runtime only from API 23 on; below that this returns true.
     * When the permission is missing, the request is made with code 100 and the caller gets false.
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
     * true shows the recording icon, then disables return, gallery and settings and dims them to
     * 30% opacity; false restores them fully, so the user cannot leave the screen mid-recording.
     */
    public void setRecordingUI(boolean state) {
        btnRecord.setImageResource(state ? R.mipmap.img_btn_recording : R.mipmap.img_btn_record);
        btnReturn.setEnabled(!state);
        btnGallery.setEnabled(!state);
        btnSetting.setEnabled(!state);
        btnReturn.setAlpha(state ? 0.3f : 1f);
        btnGallery.setAlpha(state ? 0.3f : 1f);
        btnSetting.setAlpha(state ? 0.3f : 1f);
    }

    /**
     * isAnimating records whether the low-power indicator is shown and blinking, so repeated show
     * or dismiss calls do nothing.
     */
    private boolean isAnimating = false;
    private boolean isButtonsShow = true;

    public void showLowPowerImg() {
        if (imgLowPower != null && !isAnimating) {
            isAnimating = true;
            imgLowPower.setVisibility(View.VISIBLE);
            AnimationUtil.alpha(imgLowPower);
        }
    }

    public void dismissLowPowerImg() {
        if (imgLowPower != null && isAnimating) {
            isAnimating = false;
            imgLowPower.setVisibility(View.GONE);
            imgLowPower.clearAnimation();
        }
    }

    /**
     * 显示没有预览画面的提示框
     */
    private void showNoImageErrorDialog() {
        // Dialogs are not shown on a finishing activity, so the call returns early.
        if (isFinishing()) {
            return;
        }
        // The dialog is built once, with texts chosen by the connection type at first use; later
        // calls reuse it even if the type has changed since.
        if (noImageDialog == null) {
            if (SPHelper.getInstance().getConnectType() == 1) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_usb_no_image_title), getString(R.string.txt_usb_no_image_content), getString(R.string.txt_depstech_email));
            } else if (SPHelper.getInstance().getConnectType() == 0) {
                noImageDialog = new OkDialog(this, getString(R.string.txt_wifi_no_image_title), getString(R.string.txt_wifi_no_image_content), getString(R.string.txt_depstech_email));
            }
        }

        if (!noImageDialog.isShowing()) {
            noImageDialog.show();
            //尝试取消下掉线提醒框
            if (noConnectDialog != null && noConnectDialog.isShowing()) {
                noConnectDialog.dismiss();
            }
        }


        // Every call reports the no-preview error code to the server, also when the dialog was
        // already showing; the result is ignored.
        HttpPresenter.getInstance().postBadState(this, ErrorCode.ERROR_CODE_PLUGIN_NO_PREVIEW, "", new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed(Exception e) {
            }
        });
    }

    private void dismissNoImageDialog() {
        if (noImageDialog != null && noImageDialog.isShowing()) {
            noImageDialog.dismiss();
        }
    }

    /**
     * 连接状态检测UI
     */
    public synchronized void checkConnect() {
        // All work is posted to the UI thread so this can be called from any thread; the
        // synchronized modifier only covers the posting itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (noConnectDialog == null) {
                    if (SPHelper.getInstance().getConnectType() == 1) {
                        noConnectDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_usb_not_connect_dialog));
                    } else {
                        noConnectDialog = new OkDialog(BaseCameraActivity.this, getString(R.string.txt_device_not_connect), getString(R.string.txt_device_not_connect_to_setting));
                        noConnectDialog.setOkButtonClickListener(new OkDialog.onOkButtonClickListener() {
                            @Override
                            public void onButtonClicked() {

                            }
                        });
                    }
                    // Dialog size is two fifths of the screen width and four fifths of its height;
                    // on a 1920 by 1080 screen that is 768 by 864 pixels.
                    noConnectDialog.setSize(GlobalState.screenWidth * 2 / 5, GlobalState.screenHeight * 4 / 5);
                }
                // Content is reset on every check because the connection type may differ from the
                // one the dialog was first built for.
                noConnectDialog.setContent(SPHelper.getInstance().getConnectType() == 1 ?
                        getString(R.string.txt_usb_not_connect_dialog) : getString(R.string.txt_device_not_connect_to_setting));

                // Disconnected means Wi-Fi type without GlobalState.isWifiDeviceConnected, or USB
                // type whose receiver reports no connection. In that case the no-connection dialog
                // replaces the no-image one and the spinner stops; otherwise any open
                // no-connection dialog is closed.
                if (//判断wifi设备未连接
                        (SPHelper.getInstance().getConnectType() == 0 && !GlobalState.isWifiDeviceConnected) ||
                                //判断usb设备是否在连接中 和 connect状态
                                (SPHelper.getInstance().getConnectType() == 1 && !UsbCameraReceiver.getInstance().isConnect())) {
                    if (!noConnectDialog.isShowing()) {
                        noConnectDialog.show();
                        //尝试取消下暂无画面的提醒框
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

    private void showLoadingView() {
        // The visibility check keeps the rotation from being restarted while the spinner is
        // already showing.
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.bringToFront();
            AnimationUtil.selfRotate(loadingView);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            if (loadingView.getVisibility() == View.VISIBLE) {
                loadingView.setVisibility(View.GONE);
            }
            // The animation is cleared even when the view was already hidden.
            loadingView.clearAnimation();
        }
    }

    /**
     * Toggles the overlay controls based on the side panel's current visibility. Hiding slides the
     * panel out to the right and hides the return and camera switch buttons; showing slides it
     * back. The bottom bar only moves for WMS010 devices, and the switch button reappears only
     * once device info was read and the device has two cameras.
     */
    public void onShowViewTap() {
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

            if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().isDualCamera()) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The shutter button is dimmed while a capture runs and restored on success or error; errors
     * also show a toast with the message.
     */
    protected OnTakePhotoStateListener takePhotoListener = new OnTakePhotoStateListener() {
        @Override
        public void onStart() {
            btnTakePic.setAlpha(0.4f);
        }

        @Override
        public void onTakePhoto(boolean isSuccess) {
            DDLog.i("拍照成功");
            if (isSuccess) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btnTakePic.setAlpha(1f);
                    }
                });

            }
        }

        @Override
        public void onError(final String msg) {
            DDLog.e("拍照失败:" + msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToast.showFail(BaseCameraActivity.this, getString(R.string.txt_take_picture_failed) + ":" + msg);
                    btnTakePic.setAlpha(1f);
                }
            });
        }

    };


    /**
     * Each recording callback is turned into a mainHandler message, so the views only change when
     * the handler runs it; progress travels in arg1 and the error text in obj.
     */
    public OnRecordingStateListener recordListener = new OnRecordingStateListener() {
        @Override
        public void OnRecordStart() {
            mainHandler.sendEmptyMessage(RECORD_START);
        }

        @Override
        public void OnRecordProgress(int progress) {
            Message message = new Message();
            message.what = RECORDING;
            message.arg1 = progress;
            mainHandler.sendMessage(message);
        }

        @Override
        public void OnRecordEnd() {
            mainHandler.sendEmptyMessage(RECORD_STOP);
        }

        @Override
        public void onError(String msg) {
            Message message = new Message();
            message.what = RECORD_ERROR;
            // The "not support" error text is replaced with a localized message; any other text is
            // passed through unchanged, and a null msg throws a NullPointerException here.
            message.obj = msg.equals("not support") ? getResources().getString(R.string.txt_your_phone_not_support) : msg;
            mainHandler.sendMessage(message);
        }

        @Override
        public void onRecordResolutionChanged() {
            MyToast.showWarnWithTime(BaseCameraActivity.this, getString(R.string.txt_resolution_not_support), 4000);
        }
    };

    /**
     * Created during field initialization as the activity is constructed on the main thread, so
     * the handler uses the main looper and messages run on the UI thread. Messages that arrive
     * while the activity is finishing are dropped, and returning false lets the Handler's own
     * handleMessage run too.
     */
    public Handler mainHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                    // Once frames arrive, the connection state is rechecked, both loading
                    // indicators close, the preview resumes and any no-image dialog goes away.
                    case USB_PREVIEWING:
                    case WIFI_PREVIEWING:
                        DDLog.e("previewing...");
                        checkConnect();
                        dismissLoadingDialog();
                        PreviewManager.getInstance().onResume();
                        hideLoadingView();
                        dismissNoImageDialog();
                        break;

                    case RECORD_START:
                        DDLog.w("录制开始");
                        btnRecord.setImageResource(R.mipmap.img_btn_recording);
                        tvRecordTime.setVisibility(View.VISIBLE);
                        break;

                    case RECORDING:
                        // arg1 holds the progress value that FormatUtil turns into the displayed
                        // time.
                        tvRecordTime.setText(FormatUtil.getFormatTime(msg.arg1));
                        break;

                    case RECORD_STOP:
                        DDLog.i(" 录制结束 ");
                        tvRecordTime.setVisibility(View.INVISIBLE);
                        // The timer text is reset so the next recording starts from a clean
                        // display.
                        tvRecordTime.setText("00:00:00");
                        btnRecord.setImageResource(R.mipmap.img_btn_record);
                        setRecordingUI(false);
                        PreviewManager.getInstance().onRecordEnd();
                        break;
                    // The error toast appends obj right after the failure text.
                    case RECORD_ERROR:
                        PreviewManager.getInstance().onRecordError();
                        MyToast.showFail(BaseCameraActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
                        setRecordingUI(false);
                        btnRecord.setImageResource(R.mipmap.img_btn_record);
                        break;

                    // The start cases check the connection and show the spinner, then fall through
                    // into the stop case, so checkConnect runs a second time.
                    case WIFI_PREVIEW_START:
                    case USB_PREVIEW_START:
                        checkConnect();
                        showLoadingView();
                    case WIFI_PREVIEW_STOP:
                        checkConnect();
                        break;

                }
            }
            return false;
        }
    });


    /**
     * Subclass hooks: onWifiSwitchCamera runs from the switch button, onForceStopRecord before
     * settings open, and onTakePhoto and onRecordVideo after checkPermission succeeds.
     */
    public abstract void onWifiSwitchCamera();

    public abstract void onForceStopRecord();

    public abstract void onTakePhoto();

    public abstract void onRecordVideo();

    @Override
    protected void onResume() {
        super.onResume();
        // The firmware version label appears only in debug builds, once device info was read and a
        // version string exists; otherwise it is hidden on each resume.
        if (WifiDeviceConfig.get().isGetDeviceInfo && WifiDeviceConfig.get().wifiCameraVersion != null && MyApplication.isDebug(this)) {
            tvFwVersion.setVisibility(View.VISIBLE);
            tvFwVersion.setText("固件版本:" + WifiDeviceConfig.get().wifiCameraVersion);
        } else {
            tvFwVersion.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK reply from SettingActivity may carry a "size" extra; when present it is
        // passed to the USB receiver as the new preview resolution.
        if (requestCode == REQUEST_SETTING) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    //分辨率变更
                    Size size = data.getParcelableExtra("size");
                    if (size != null) {
                        UsbCameraReceiver.getInstance().updateSize(size);
                    }
                }
            }
        }
    }
}
