/*
 * Plays one video file, passed in the launching intent as a BaseFile under the key "file", in full
 * screen with the screen kept on. A top bar holds back, info, share and delete buttons. onCreate
 * reads the file before initView and initPlayer, because both use videoFile for the title and the
 * URL. The top bar shows and hides with the player's control view and is made visible again when
 * playback completes. Pausing, resuming and releasing the player follow the activity lifecycle.
 * Deleting removes the matching entry from FileManager's shared video list and closes the screen.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;
import java.util.ArrayList;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videocontroller.component.CompleteView;
import xyz.doikki.videocontroller.component.ErrorView;
import xyz.doikki.videocontroller.component.GestureView;
import xyz.doikki.videocontroller.component.PrepareView;
import xyz.doikki.videocontroller.component.VodControlView;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;

public class VideoPlayer2Activity extends BaseForResultActivity implements View.OnClickListener {
    private VideoView videoPlayer;
    private boolean hasStart;
    private BaseFile videoFile;
    private boolean isLandscape;
    private boolean userPause;
    private int margin;
    /**
     * Request code handed to the share builder; onActivityResult compares against it to act only
     * when the share screen returns.
     */
    private final int REQUEST_CODE_SHARE = 0X65;
    private ConstraintLayout layoutTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must be read before initView and initPlayer run, since both dereference videoFile.
        videoFile = (BaseFile) getIntent().getSerializableExtra("file");

        initView();
        initPlayer();
    }

    private void initView() {
        layoutTop = findViewById(R.id.layout_main_top);
        videoPlayer = findViewById(R.id.player);
        margin = UnitUtil.dip2px(this, 0);
        isLandscape = isLandscape();

        ImageButton backBtn = findViewById(R.id.btn_return);
        // The left inset is 40 and the other sides 20, which widens the back button's clickable
        // area beyond its icon.
        backBtn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        backBtn.setOnClickListener(this);

        TextView titleTxt = findViewById(R.id.tv_title);
        // Appending an empty string turns a null formatted time into the text "null" instead of
        // passing null to setText.
        titleTxt.setText(videoFile.getCreateTimeFormatStr() + "");

        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    private void initPlayer() {
        StandardVideoController controller = new StandardVideoController(this);
        // The controller does not switch orientation itself, so rotation is left to the activity
        // and the system.
        controller.setEnableOrientation(false);
        PrepareView prepareView = new PrepareView(this);//准备播放界面
        prepareView.setClickStart();
        controller.addControlComponent(prepareView);
        controller.addControlComponent(new CompleteView(this));
        controller.addControlComponent(new ErrorView(this));
        controller.addControlComponent(new GestureView(this));
        // Anonymous subclass ties the activity's top bar to the playback controls, so the bar
        // shows and hides together with them.
        VodControlView vodControlView = new VodControlView(this) {
            @Override
            public void onVisibilityChanged(boolean isVisible, Animation anim) {
                super.onVisibilityChanged(isVisible, anim);
                layoutTop.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        };
        controller.addControlComponent(vodControlView);
        controller.setGestureEnabled(true);

        // The controller, URL, state listener and player factory are all set before start(), which
        // plays through the Android MediaPlayer backend from AndroidMediaPlayerFactory.
        videoPlayer.setVideoController(controller);
        videoPlayer.setUrl(videoFile.getFilePath());
        videoPlayer.addOnStateChangeListener(playerStateChangeListener);
        videoPlayer.setPlayerFactory(AndroidMediaPlayerFactory.create());
        videoPlayer.start();
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every orientation other than landscape counts as not landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches the four top-bar buttons by view id; any other id matches no case and does
        // nothing.
        switch (v.getId()) {
            case R.id.btn_video_info:
                showVideoInfo();
                break;
            case R.id.btn_delete:
                CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips),
                        getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Finds the shared list's entry whose path equals the playing file's path,
                        // fetching the list from FileManager on each pass. Only the first match is
                        // handled before the loop breaks; with no match nothing is deleted and the
                        // dialog just closes.
                        for (int i = 0; i < FileManager.getInstance().getVideoList().size(); i++) {
                            BaseFile file = FileManager.getInstance().getVideoList().get(i);
                            if (file.getFilePath().equals(videoFile.getFilePath())) {
                                // On API 30 and above, deletion goes through deleteFiles with a
                                // result callback, and the list entry is removed and the activity
                                // finished only when the callback reports success.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    ArrayList<BaseFile> selectList = new ArrayList<>();
                                    selectList.add(videoFile);
                                    // Effectively final copy of i so the anonymous callback can
                                    // capture the matched position.
                                    int index = i;
                                    FileManager.getInstance().deleteFiles(VideoPlayer2Activity.this, selectList, new MediaFileUtils.OnDeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            if (success) {
                                                FileManager.getInstance().getVideoList().remove(index);
                                                finish();
                                            }
                                        }
                                    });
                                } else {
                                    // Below API 30 the file is deleted directly, and the entry is
                                    // removed and the activity finished without checking any
                                    // result.
                                    FileManager.getInstance().deleteFile(videoFile);
                                    FileManager.getInstance().getVideoList().remove(i);
                                    finish();
                                }
                                break;
                            }
                        }
                        // Runs whether or not a match was found; on the callback path the dialog
                        // closes before the delete result arrives.
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.btn_share:
                try {
                    // Any exception from building the URI or starting the share is caught and only
                    // logged, so a failed share leaves the screen unchanged.
                    Uri uri = FileUtil.getFileUri(this, "*/*", new File(videoFile.getFilePath()));
                    DDLog.w("uri:" + uri.toString());
                    Share2.Builder builder = new Share2.Builder(this).
                            setContentType("video/*").
                            setTitle("SHARE WITH FRIENDS").
                            setIsSingle(true).
                            setOnActivityResult(REQUEST_CODE_SHARE).
                            setShareFileUri(uri);
                    Share2 share2 = builder.build();
                    share2.shareBySystem();
                } catch (Exception e) {
                    DDLog.e("分享出错:" + e.getMessage());
                }
                break;
            case R.id.btn_return:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the share screen returns, a portrait configuration is switched to landscape; a
        // landscape one is left as it is.
        if (requestCode == REQUEST_CODE_SHARE){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    private void showVideoInfo() {
        MediaInfoDialog infoDialog = new MediaInfoDialog(this, videoFile);
        infoDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guard keeps lifecycle calls from touching a player that initView never assigned.
        if (videoPlayer != null) {
            videoPlayer.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        // The player sees the back press first; the activity handles it only when the player is
        // absent or returns false.
        if (videoPlayer == null || !videoPlayer.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the top bar and playback in step: playing logs the file and its duration, and
     * completion brings the top bar back even if the controls had hidden it.
     */
    private VideoView.OnStateChangeListener playerStateChangeListener = new VideoView.SimpleOnStateChangeListener() {
        @Override
        public void onPlayerStateChanged(int playerState) {

        }

        @Override
        public void onPlayStateChanged(int playState) {
            switch (playState) {
                case VideoView.STATE_PLAYING:
                    DDLog.e("videofile:" + videoFile.toString());
                    DDLog.d("视频时长：" + videoPlayer.getDuration());
                    break;
                case VideoView.STATE_PLAYBACK_COMPLETED:
                    layoutTop.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
