/*
 * Base for the app's dialogs. Each subclass passes its layout and gets the common dialog style,
 * unless it gives another theme.
 */
package com.drasano.idepstech.interfaces;

import android.app.Dialog;
import android.content.Context;

import com.drasano.idepstech.R;

/**
 * Sets the layout and calls initView inside the constructor, so subclasses can use their views
 * right after super(...).
 */
public abstract class AbsDialog extends Dialog {

    public AbsDialog(Context context, int layoutResId) {
        this(context, layoutResId, R.style.CommonDialogStyle);
    }

    public AbsDialog(Context context, int layoutResId, int themeResId) {
        super(context, themeResId);
        setContentView(layoutResId);
        // Runs before the subclass constructor body, so subclass fields assigned there are still
        // unset inside initView.
        initView(context);
    }

    protected abstract void initView(Context context);

    public void setSize(int width, int height) {
        // Call only after the window exists. The sizes are pixels or the LayoutParams constants.
        getWindow().setLayout(width, height);
    }
}
