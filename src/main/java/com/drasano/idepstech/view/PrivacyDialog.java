/*
 * Each button dismisses the dialog, then reports the choice to the listener.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Shows the privacy text. Only a button closes it.
 */
public class PrivacyDialog extends AbsDialog {
    private OnAgreeListener listener;

    public PrivacyDialog(Context context, OnAgreeListener listener) {
        super(context, R.layout.view_dialog_privacy);
        // Set after initView has run in super(...). The click handlers read it only when tapped,
        // and by then it is set.
        this.listener = listener;
        // Back and outside taps do nothing.
        setCancelable(false);
    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The listener is required: it is called without a null check.
                listener.onAgree();
            }
        });
        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onDisagree();
            }
        });
    }

    public interface OnAgreeListener {
        void onAgree();

        void onDisagree();
    }
}
