/*
 * Menu screen that lets the user open the picture list or the video list. Both choices open
 * ListActivity with an int extra that tells which list to show. The return button and the back key
 * both just finish this screen.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.drasano.idepstech.utils.UnitUtil;

public class MediaGalleryActivity extends BaseActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_gallery);

        ImageButton btnReturn = findViewById(R.id.btn_return);
        // The left padding is twice the others, which widens the button's touch area.
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0F), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_media_picture).setOnClickListener(this);
        findViewById(R.id.btn_media_video).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                returnToCameraActivity();
                break;
            case R.id.btn_media_picture:
                Intent intent = new Intent(this, ListActivity.class);
                // Extra value 2 asks ListActivity for pictures, and value 1 below asks for videos.
                intent.putExtra("MediaGalleryToList", 2);
                startActivity(intent);
                break;
            case R.id.btn_media_video:
                Intent intent1 = new Intent(this, ListActivity.class);
                intent1.putExtra("MediaGalleryToList", 1);
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the return button and simply finishes this screen.
        returnToCameraActivity();
    }

    private void returnToCameraActivity() {
        finish();
    }
}
