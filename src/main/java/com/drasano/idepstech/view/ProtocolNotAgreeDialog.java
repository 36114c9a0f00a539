/*
 * Each button dismisses the dialog first. Exit then finishes every tracked activity through
 * ActivityController, and agree recreates the hosting activity.
 */
package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.ActivityController;

/**
 * The app cannot be used without agreeing: exit, or agree again, which recreates the screen so it
 * asks once more.
 */
public class ProtocolNotAgreeDialog extends AbsDialog {

    public ProtocolNotAgreeDialog(Context context) {
        super(context, R.layout.view_dialog_protocol_not_agree);
        // Back and outside taps cannot skip the choice.
        setCancelable(false);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Finishes every activity created and not yet destroyed, not just the one behind
                // this dialog.
                ActivityController.getInstance().exitApp();
            }
        });
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Only an Activity can be recreated. With any other context the dialog just
                // closes.
                if (context instanceof Activity) {
                    ((Activity) context).recreate();
                }
            }
        });
    }
}
