/*
 * Launch screen that goes fullscreen, stores the display size in GlobalState as landscape width
 * and height, then opens MainActivity and closes itself.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        // Runs before MainActivity starts, so the screen size fields are already set when it reads
        // them.
        configScreenSize();
        startActivity(new Intent(this,MainActivity.class));
        // Finishing removes the splash, so leaving MainActivity with back does not return here.
        finish();
    }

    public void configScreenSize(){
        int orientation = getResources().getConfiguration().orientation;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        // Store the landscape dimensions regardless of the current orientation
        if(orientation == Configuration.ORIENTATION_PORTRAIT ){
            GlobalState.screenWidth = height;
            GlobalState.screenHeight = width;
        }else{
            GlobalState.screenWidth = width;
            GlobalState.screenHeight = height;
        }
        DDLog.i("屏幕宽高:"+ GlobalState.screenWidth +","+ GlobalState.screenHeight);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
