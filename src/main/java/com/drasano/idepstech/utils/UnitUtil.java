/*
 * Converts dp to whole pixels using the screen density, rounded to the nearest pixel.
 */
package com.drasano.idepstech.utils;

import android.content.Context;
import android.content.res.Resources;

public class UnitUtil {
    public static int dp2px(int dp) {
        return dip2px(dp);
    }

    public static int dip2px(float dp) {
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which becomes 28 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
