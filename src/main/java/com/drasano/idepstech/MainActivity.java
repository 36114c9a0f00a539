/*
 * Main launcher screen: it sets up permissions, picks how to reach the camera, and opens the
 * matching camera screen. On create it records screen size and runs the permission flow, which
 * ends in initData. initData starts background work, sets up media folders and uploads crash files
 * once a UID is known. The connect type is read from SPHelper each time, both when opening a
 * camera screen and when drawing the type icon. USB attach and Wi-Fi callbacks keep that icon
 * current, and USB detach triggers a network check.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrelin.baselib.SPHelper;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.http.ErrorCode;
import com.torrelin.baselib.http.HttpPresenter;
import com.torrelin.baselib.http.OnResultListener;
import com.torrelin.baselib.http.user.RequestThread;
import com.torrelin.baselib.listeners.GlobalListener;
import com.torrelin.baselib.listeners.ScaleClickListener;
import com.torrelin.baselib.utils.DDLog;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.OTGChecker;
import com.drasano.idepstech.utils.PermissionUtil;
import com.drasano.idepstech.utils.UidUtil;
import com.drasano.idepstech.view.ConnectTypeDialog;
import com.drasano.idepstech.view.OkDialog;
import com.drasano.idepstech.view.PermissionDialog;
import com.drasano.idepstech.view.PrivacyDialog;
import com.drasano.idepstech.view.ProtocolNotAgreeDialog;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements GlobalListener.OnUsbAttachListener {

    private Button btnEnterDevice;
    private ImageView imgType;
    private LinearLayout layoutConnectType;
    private TextView tvVersion;
    private PermissionUtil permissionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_main);

        // Runs before initPermission so GlobalState holds the screen size before any later work
        // reads it.
        configScreenSize();
        initPermission();

        btnEnterDevice = findViewById(R.id.btn_enter_device);
        // Reads the stored connect type on every tap. If no type is stored, the chooser is shown
        // first; otherwise the matching camera screen opens at once.
        btnEnterDevice.setOnClickListener(new ScaleClickListener() {
            @Override
            public void click(View v) {
                // connect type: -1 not chosen, 1 USB, 0 WiFi
                int connectType = SPHelper.getInstance().getConnectType();
                if (connectType == -1) {
                    showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Re-reads the stored type after the chooser closes. The dialog can be
                            // dismissed without a choice, in which case the type is still -1 and
                            // no screen is opened.
                            setConnectTypeUI();
                            int type = SPHelper.getInstance().getConnectType();
                            // A USB choice on a phone without OTG support shows the warning and
                            // reports it, and the camera screen is not opened.
                            if (type == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {
                                otgNotSupport();
                                return;
                            }
                            if (type == 0) {
                                // For Wi-Fi, a network check runs before the Wi-Fi camera screen
                                // starts.
                                NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                            }
                            if (type != -1) {
                                startActivity(new Intent(MainActivity.this, type == 1 ? CameraUsbActivity.class : CameraWifiActivity.class));
                            }
                        }
                    });
                } else if (connectType == 1) {
                    //OTG是否开启
                    if (SPHelper.getInstance().getConnectType() == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {
                        // USB is stored but the phone lacks OTG support, so the warning replaces
                        // the USB camera screen.
                        otgNotSupport();
                        return;
                    }
                    startActivity(new Intent(MainActivity.this, CameraUsbActivity.class));
                } else if (connectType == 0) {
                    startActivity(new Intent(MainActivity.this, CameraWifiActivity.class));
                }
            }
        });

        tvVersion = findViewById(R.id.tv_version);
        // Falls back to a fixed label when GlobalState.appVersion is null.
        tvVersion.setText(GlobalState.appVersion != null ? GlobalState.appVersion : "v 1.0.2");

        imgType = findViewById(R.id.img_type);
        layoutConnectType = findViewById(R.id.layout_connect_type);
        // Unlike the enter button, changing the type here only updates the icon and runs the OTG
        // or network check; no camera screen is opened.
        layoutConnectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConnectTypeChooseDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setConnectTypeUI();
                        if (SPHelper.getInstance().getConnectType() == 1 && !OTGChecker.isSupportOTG(MainActivity.this)) {
                            otgNotSupport();
                            return;
                        }
                        if (SPHelper.getInstance().getConnectType() == 0) {
                            NetworkStateReceiver.getInstance().checkNetwork(MyApplication.globalContext);
                        }
                    }
                });
            }
        });

        // Sets the icon from the stored type at start-up. If the type is -1, the layout's default
        // image stays.
        setConnectTypeUI();

        // Paired with the removal in onDestroy so USB events stop reaching this activity once it
        // is gone.
        GlobalListener.addUsbAttachListener(this);
    }

    public void setNavHeight(int height) {

        // Right and bottom padding equal the given height. The connect-type row gets the same
        // right padding but keeps fixed 30 and 10 pixel values on its other sides.
        tvVersion.setPadding(0, 0, height, height);
        layoutConnectType.setPadding(30, 10, height, 10);
    }

    private void initPermission() {
        // The listener runs initData only after every requested permission is granted.
        permissionUtil = new PermissionUtil(this, new PermissionUtil.OnPermissionResultListener() {
            @Override
            public void onPermissionAllAgree() {
                DDLog.e("权限全部通过");
                initData();
            }
        });

        if (!permissionUtil.isAllPermissionGrant()) {
            // When the flavor is not Eutto and isYingYongBao is set, a privacy dialog comes before
            // the permission dialog; otherwise the permission dialog shows alone. In both paths,
            // declining the permission dialog exits the app.
            if (!FlavorUtils.isEutto() && GlobalState.isYingYongBao) {
                new PrivacyDialog(this, new PrivacyDialog.OnAgreeListener() {
                    @Override
                    public void onAgree() {
                        new PermissionDialog(MainActivity.this, new PermissionDialog.onDialogCallback() {
                            @Override
                            public void onAgree() {
                                DDLog.w("同意申请权限");
                                permissionUtil.check();
                            }

                            @Override
                            public void onDisAgree() {
                                DDLog.w("不同意申请权限");
                                ActivityController.getInstance().exitApp();
                            }
                        }).show();
                    }

                    @Override
                    public void onDisagree() {
                        // Declining the privacy terms shows the not-agreed dialog and never asks
                        // for permissions.
                        new ProtocolNotAgreeDialog(MainActivity.this).show();
                    }
                }).show();
            } else {
                new PermissionDialog(this, new PermissionDialog.onDialogCallback() {
                    @Override
                    public void onAgree() {
                        DDLog.w("同意申请权限");
                        permissionUtil.check();
                    }

                    @Override
                    public void onDisAgree() {
                        DDLog.w("不同意申请权限");
                        ActivityController.getInstance().exitApp();
                    }
                }).show();
            }
        } else {
            // Permissions are already held, so setup runs at once with no dialogs.
            initData();
        }
    }


    private void initData() {
        // Started after permissions are granted, because every path into initData runs only at
        // that point.
        new RequestThread().start(MainActivity.this);
        //初始化目录
        if ((FileManager.getInstance().getPictureList() == null || FileManager.getInstance().getPictureList().size() == 0)
                && (FileManager.getInstance().getVideoList() == null || FileManager.getInstance().getVideoList().size() == 0)) {
            // Directories are set up only when neither pictures nor videos are listed. A null list
            // and an empty list are both treated as nothing found.
            FileManager.getInstance().init();
        }
        //获取UID
        new UidUtil().getUid(this, new OnResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                //获取到Uid,发送上一次的崩溃文件（如果有）
                DDLog.e("uid：" + result);
                // Crash files are sent only after a UID is available.
                ArrayList<String> list = FileManager.getInstance().getCrashFiles();
                if (list == null || list.size() <= 0) {
                    return;
                }
                for (String path : list) {
                    // Each crash file is uploaded on its own. A file is deleted only when its
                    // upload succeeds, so a failed upload leaves it on disk.
                    HttpPresenter.getInstance().postDumpFile(MainActivity.this, path, new OnResultListener<String>() {
                        @Override
                        public void onSuccess(String s) {
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {

                        }
                    });
                }
            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    /**
     * 获取屏幕的宽高值
     */
    public void configScreenSize() {


        // Stores the size as if the screen were landscape. For example, a portrait 1080x2340
        // display gives screenWidth 2340 and screenHeight 1080, while a landscape display keeps
        // its values as they are.
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            GlobalState.screenWidth = dm.heightPixels;
            GlobalState.screenHeight = dm.widthPixels;
        } else {
            GlobalState.screenWidth = dm.widthPixels;
            GlobalState.screenHeight = dm.heightPixels;
        }

        DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runtime permissions exist from API 23 (M) onward, so results are forwarded to
        // PermissionUtil only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionUtil.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the icon each time the screen comes back to the front, so it matches the
        // stored type.
        setConnectTypeUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // permissionUtil is built in onCreate through initPermission, so it is set before any
            // permission result arrives.
            permissionUtil.onRequestResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalListener.removeUsbAttachListener(this);
    }

    @Override
    public void onUsbAttached() {
        setConnectTypeUI();
    }

    @Override
    public void onUsbDetached() {
        // When the USB device goes away, the network state is checked again.
        NetworkStateReceiver.getInstance().checkNetwork(MainActivity.this);
    }

    @Override
    public void onWifiConnectStateChanged(boolean connected) {
        super.onWifiConnectStateChanged(connected);
        // The callback may arrive off the main thread, so the icon update is posted to the UI
        // thread. Only a connect refreshes it; a disconnect leaves the icon as it is.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connected) {
                    setConnectTypeUI();
                }
            }
        });
    }

    private void showConnectTypeChooseDialog(DialogInterface.OnDismissListener listener) {
        ConnectTypeDialog connectTypeDialog = new ConnectTypeDialog(this);
        // The caller's dismiss listener decides what happens after the choice is made.
        connectTypeDialog.setOnDismissListener(listener);
        connectTypeDialog.show();
    }

    //OTG是否支持
    private void otgNotSupport() { //OTG is not opened
        // Shows the OTG warning to the user and also reports the state to the server with the OTG
        // error code and the literal text "null"; the report's result is ignored.
        new OkDialog(MainActivity.this, getResources().getString(R.string.txt_otg_not_open_title),
                getResources().getString(R.string.txt_otg_not_open_content)).show();
        HttpPresenter.getInstance().postBadState(MainActivity.this, ErrorCode.ERROR_CODE_OTG_NOT_SUPPORT, "null", new OnResultListener<String>() {
            @Override
            public void onSuccess(String s) {

            }

            @Override
            public void onFailed(Exception e) {

            }
        });
    }

    /**
     * Only types 1 and 0 change the image; any other value leaves the current image in place.
     */
    public void setConnectTypeUI() {
        int type = SPHelper.getInstance().getConnectType();
        if (type == 1) {
            imgType.setImageResource(R.mipmap.img_icon_usb_display);
        } else if (type == 0) {
            imgType.setImageResource(R.mipmap.img_icon_wifi_display);
        }
    }
}
