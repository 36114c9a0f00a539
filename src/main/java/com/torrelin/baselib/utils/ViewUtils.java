/*
 * Puts a drawable resource on the left of a TextView and clears the top, right and bottom compound
 * drawables by passing 0 for them.
 */
package com.torrelin.baselib.utils;

import android.widget.TextView;

public class ViewUtils {

    public static void setDrawableLeft(TextView textView, int drawableRes) {
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }
}
