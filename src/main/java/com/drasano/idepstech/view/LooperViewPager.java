/*
 * Adds no behaviour to ViewPager. The two-argument constructor is the one layout inflation calls.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The photo viewer's pager, inflated from its layout.
 */
public class LooperViewPager extends ViewPager {

    public LooperViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
