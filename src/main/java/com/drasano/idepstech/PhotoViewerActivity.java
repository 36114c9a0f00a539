/*
 * Portrait photo viewer that reuses the landscape viewer and pads its top bar down by the status
 * bar height.
 */
package com.drasano.idepstech;

import android.os.Bundle;

import notchtools.geek.com.notchtools.NotchTools;

public class PhotoViewerActivity extends PhotoViewerLandscapeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化标题栏位置
        int statusHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
        layoutTop.setPadding(0, statusHeight, 0, 0);
    }

}
