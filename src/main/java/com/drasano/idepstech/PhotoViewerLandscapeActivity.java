/*
 * Full-screen photo browser over the picture list from FileManager, starting at the "position"
 * extra. A looping pager shows one PhotoView per picture, recycling views through a cache, while
 * the top bar shows a "n/total" index and the picture's creation time. Tapping a photo toggles
 * full-screen mode, which swaps the background and text colours and slides the top bar out or back
 * in. The top buttons go back, share via the system chooser, show file details, or delete the
 * current picture after confirmation, in which case the activity finishes and reopens itself at
 * the previous index.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.share2.FileUtil;
import com.torrelin.baselib.share2.Share2;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LooperViewPager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoViewerLandscapeActivity extends BaseForResultActivity implements View.OnClickListener {
    /**
     * Replaced in onCreate with FileManager's picture list; both the pager count and the index
     * text read it.
     */
    private List<BaseFile> localFiles = new ArrayList<>();

    private LooperViewPager mCycleViewPager;
    private CyclePagerAdapter cycleAdapter;
    private TextView tvIndex, tvTitle;
    private RelativeLayout layoutMain;
    /**
     * Protected so subclasses can adjust the top bar, as the portrait viewer does with its status
     * bar padding.
     */
    protected RelativeLayout layoutTop;

    /**
     * Zero-based index of the shown picture, kept in step by onPageSelected and used by every
     * button action.
     */
    private int curPosition;

    /**
     * True while the top bar is hidden and the background is black; changeBg flips it on every
     * photo tap.
     */
    private boolean isFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        tvIndex = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);

        findViewById(R.id.btn_detail).setOnClickListener(this);
        ImageButton btnReturn = findViewById(R.id.btn_return);
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20.0f), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);

        isFullscreen = false;
        // With no "position" extra the viewer opens on the first picture.
        curPosition = getIntent().getIntExtra("position", 0);
        localFiles = FileManager.getInstance().getPictureList();

        mCycleViewPager = findViewById(R.id.loop_viewpager);
        cycleAdapter = new CyclePagerAdapter();
        mCycleViewPager.setAdapter(cycleAdapter);
        // The adapter must be set before setCurrentItem, or the pager has no items to move to.
        mCycleViewPager.setCurrentItem(curPosition);
        mCycleViewPager.setOnPageChangeListener(new LooperViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                curPosition = position;
                setIndex();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Fills the index and title once for the starting picture, because onPageSelected is not
        // relied on for the first page.
        setIndex();
    }

    private void changeBg() {
        isFullscreen = !isFullscreen;
        // Full-screen uses a black background with white index text; normal mode reverses both
        // colours.
        layoutMain.setBackgroundResource(isFullscreen ? R.color.color_full_black : R.color.color_full_white);
        tvIndex.setTextColor(getResources().getColor(isFullscreen ? R.color.color_full_white : R.color.color_full_black));
        // The top bar slides back in when leaving full-screen and slides out when entering it.
        if (!isFullscreen)
            AnimationUtil.transInTop(layoutTop);
        else
            AnimationUtil.transOutTop(layoutTop);
    }

    private OnViewTapListener viewTapListener = new OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            changeBg();
        }
    };


    private void setIndex() {
        try {
            // Shows a one-based position. Example: curPosition 2 in a list of 10 shows "3/10". An
            // empty list or an out-of-range index throws here, and the catch leaves the old text.
            tvIndex.setText((curPosition + 1) + "/" + localFiles.size());
            tvTitle.setText(localFiles.get(curPosition).getCreateTimeFormatStr());
        } catch (Exception e) {

        }
    }

    /**
     * Pages are PhotoViews recycled through mViewCache, and each instantiated view is its own page
     * key.
     */
    private class CyclePagerAdapter extends PagerAdapter {
        /**
         * Number of pages that must still be reported as POSITION_NONE after the last
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;
        /**
         * Holds views removed in destroyItem so instantiateItem can reuse them instead of creating
         * new PhotoViews.
         */
        private LinkedList<View> mViewCache;

        CyclePagerAdapter() {
            mViewCache = new LinkedList<>();
        }

        @Override
        public void notifyDataSetChanged() {
            // Arms the counter before the pager asks for item positions. Example: with 5 pictures,
            // the next 5 calls to getItemPosition return POSITION_NONE, so every page is destroyed
            // and rebuilt with current data.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localFiles.size();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            // Once the counter reaches zero the default answer applies, which leaves pages where
            // they are.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // A recycled view still carries its old image and listener, so both are set again
            // below for the new position.
            if (mViewCache.size() == 0) {
                view = new PhotoView(PhotoViewerLandscapeActivity.this);
            } else {
                view = mViewCache.removeFirst();
            }
            PhotoView photoView = (PhotoView) view;
            photoView.setOnViewTapListener(viewTapListener);
            Uri imageUri = Uri.parse("file://" + localFiles.get(position).getFilePath());
            Glide.with(PhotoViewerLandscapeActivity.this).load(imageUri).into(photoView);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                mViewCache.add(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the view itself as the page object.
            return view == object;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_share:
                DDLog.w("分享图片:"+localFiles.get(curPosition).getFilePath());
                try {
                    // The shared file is addressed by a URI that FileUtil builds for this file.
                    // Any failure, including an index outside the list, is logged and the share is
                    // skipped.
                    Uri shareUri = FileUtil.getFileUri(PhotoViewerLandscapeActivity.this, "*/*", new File(localFiles.get(curPosition).getFilePath()));
                    DDLog.e("file uri :"+shareUri.toString());
                    //分享使用的share2逻辑
                    new Share2.Builder(PhotoViewerLandscapeActivity.this)
                            .setContentType("image/*")
                            .setIsSingle(true)
                            .setTitle("SHARE WITH FRIENDS")
                            .setOnActivityResult(REQUEST_CODE_SHARE)
                            .setShareFileUri(shareUri)
                            .build()
                            .shareBySystem();
                }catch (Exception e){
                    DDLog.w("分享出错:"+e.getMessage());
                }
                break;
            case R.id.btn_detail:
                // The dialog gets the BaseFile at the current index, so the details match the
                // visible page.
                MediaInfoDialog mediaInfoDialog = new MediaInfoDialog(this, localFiles.get(curPosition));
                mediaInfoDialog.show();
                break;
            case R.id.btn_delete:
                CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // Guards against an index left past the end of the list; the dialog then
                        // stays open.
                        if (curPosition >= localFiles.size()) return;
                        // The file is deleted only if it is still in FileManager's picture list.
                        if (FileManager.getInstance().getPictureList().contains(localFiles.get(curPosition))) {
                            // On API 30 and above, deletion goes through FileManager.deleteFiles,
                            // which reports its outcome later through the listener. Below that,
                            // the file is deleted directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                                ArrayList<BaseFile> deleteList = new ArrayList<>();
                                deleteList.add(localFiles.get(curPosition));
                                FileManager.getInstance().deleteFiles(PhotoViewerLandscapeActivity.this, deleteList, new MediaFileUtils.OnDeleteResultListener() {
                                    @Override
                                    public void onResult(boolean isSuccess) {
                                        if(isSuccess) {
                                            // After a successful delete the picture is dropped
                                            // from the list, this activity finishes, and, if
                                            // pictures remain, a new viewer opens one step back.
                                            // Example: deleting index 3 reopens at index 2;
                                            // deleting index 0 reopens at index 0.
                                            FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                                            finish();
                                            if (FileManager.getInstance().getPictureList().size() != 0) {
                                                if ((curPosition - 1) >= 0) {
                                                    curPosition = (curPosition - 1);
                                                }
                                                Intent intent = new Intent(PhotoViewerLandscapeActivity.this, PhotoViewerLandscapeActivity.class);
                                                intent.putExtra("position", curPosition);
                                                startActivity(intent);
                                            }
                                            // Sets the adapter counter so every page is rebuilt
                                            // against the shortened list.
                                            cycleAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            } else {
                                // The direct branch removes the entry and reopens the viewer at
                                // the same previous index as the callback branch.
                                FileManager.getInstance().deleteFile(localFiles.get(curPosition));
                                FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                                finish();
                                if (FileManager.getInstance().getPictureList().size() != 0) {
                                    if ((curPosition - 1) >= 0) {
                                        curPosition = (curPosition - 1);
                                    }
                                    Intent intent = new Intent(PhotoViewerLandscapeActivity.this, PhotoViewerLandscapeActivity.class);
                                    intent.putExtra("position", curPosition);
                                    startActivity(intent);
                                }
                            }
                        }
                        // Runs right after deletion is started, so on API 30 and above the dialog
                        // closes before the delete result arrives.
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Shared by the share builder and onActivityResult; the two values must stay equal for the
     * return check to fire.
     */
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE) {
            // After returning from sharing, a portrait orientation is switched back to landscape.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }
}
