/*
 * The caller gets exactly one of onAgree or onDisAgree, after the dialog is dismissed.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Explains the permissions before the system asks for them. Only a button closes it.
 */
public class PermissionDialog extends AbsDialog {
    private onDialogCallback callback;

    public PermissionDialog(Context context, onDialogCallback callback) {
        super(context, R.layout.view_dialog_permission);
        // Assigned after super(...) has run initView, which is fine because the click handlers
        // read it only when tapped.
        this.callback = callback;
        // Back and outside taps do nothing.
        setCancelable(false);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The callback is required: it is called without a null check.
                callback.onAgree();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                callback.onDisAgree();
            }
        });
    }

    public interface onDialogCallback {
        void onAgree();

        void onDisAgree();
    }
}
