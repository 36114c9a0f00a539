/*
 * The owning activity must forward its permission results and activity results to onRequestResult
 * and onActivityResult. check either reports at once or asks the system. A denial at the system
 * prompt opens the settings page. The listener only ever hears agreement, never refusal.
 */
package com.drasano.idepstech.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Requests the storage permissions. A refusal sends the user to the app's settings page; coming
 * back from it with everything granted counts as agreement.
 */
public class PermissionUtil {
    private static final int REQUEST_CODE_PERMISSION = 0x101;
    private static final int REQUEST_CODE_SETTING = 0x102;
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Activity activity;
    private final OnPermissionResultListener listener;

    public PermissionUtil(Activity activity, OnPermissionResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isAllPermissionGrant() {
        for (String permission : PERMISSIONS) {
            // One missing permission is enough to fail the check.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void check() {
        if (isAllPermissionGrant()) {
            listener.onPermissionAllAgree();
        } else {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE_PERMISSION);
        }
    }

    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to the activity's own requests and are ignored.
        if (requestCode != REQUEST_CODE_PERMISSION) {
            return;
        }
        // Rechecks the live state instead of reading grantResults, which also copes with the empty
        // result of an interrupted request.
        if (isAllPermissionGrant()) {
            listener.onPermissionAllAgree();
        } else {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            // Started for a result, so coming back from settings reaches onActivityResult with
            // REQUEST_CODE_SETTING.
            activity.startActivityForResult(intent, REQUEST_CODE_SETTING);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; only the current permission state decides. If a permission is
        // still missing, nothing is called and the user is not asked again.
        if (requestCode == REQUEST_CODE_SETTING && isAllPermissionGrant()) {
            listener.onPermissionAllAgree();
        }
    }

    public interface OnPermissionResultListener {
        void onPermissionAllAgree();
    }
}
