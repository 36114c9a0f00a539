/*
 * Two buttons, and both dismiss the dialog. Cancel does nothing else; the other button opens the
 * system Wi-Fi settings screen.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Offers the system Wi-Fi settings so the user can join the camera's network.
 */
public class ToWifiSettingDialog extends AbsDialog {

    public ToWifiSettingDialog(Context context) {
        super(context, R.layout.view_dialog_to_wifi_setting);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.btn_to_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Started from the dialog's own context with no new-task flag, so that context is
                // expected to be an Activity.
                context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
}
