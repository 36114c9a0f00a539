/*
 * Base for the app's screens. It wraps each context with the stored language and subscribes the
 * activity to the network receiver's Wi-Fi camera callbacks for its lifetime. It also offers one
 * shared non-cancelable loading dialog. The empty onWifi, onConnect and onNotify methods are hooks
 * that subclasses override as needed. Both dialog methods post to the UI thread, so they can be
 * called from any thread.
 */
package com.drasano.idepstech;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;

import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.utils.MultiLanguageUtil;

public class BaseActivity extends ComponentActivity implements NetworkStateReceiver.onWifiCameraConnectListener {
    private Dialog loadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before the activity builds anything, makes every resource lookup use the
        // chosen locale.
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered only after the subclass onCreate, because the listener is called back at once.
        NetworkStateReceiver.getInstance().addWifiCameraConnectListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onPostCreate, so the shared receiver stops calling back a
        // destroyed activity.
        NetworkStateReceiver.getInstance().removeCallback(this);
        // Posted to the UI thread, so the dismissal runs after onDestroy has returned.
        dismissLoadingDialog();
    }

    protected void setFullscreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the navigation bar as well, in sticky immersive mode: a swipe shows the system
        // bars only for a while.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void showLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built lazily on the first call and reused by every later one.
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(BaseActivity.this, R.style.CommonDialogStyle);
                    loadingDialog.setContentView(R.layout.view_dialog_loading);
                    loadingDialog.setCancelable(false);
                }
                // The dialog is not shown twice, and it is not shown on a finishing activity,
                // whose window is going away.
                if (!loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    public void dismissLoadingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onWifiConnectStateChanged(boolean connected) {
    }

    @Override
    public void onConnectError() {
    }

    public void onNotifyRecord() {
    }

    public void onNotifyScaleToBig() {
    }

    public void onNotifyScaleToSmall() {
    }

    public void onNotifyTakePhoto() {
    }

    public void onNotifyChangeResolution() {
    }

    public void onNotifyLowPowerHeartbeat() {
    }

    public void onNotifyNormalHeartbeat() {
    }

    public void onNotifyCameraDetached() {
    }
}
