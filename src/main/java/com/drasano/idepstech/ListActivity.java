/*
 * Shows the picture or video gallery held by FileManager as a five-column grid, choosing the media
 * kind from the launching intent. A tap either opens a viewer for a result or, in select mode,
 * toggles that item's selection flag stored on its BaseFile. Select mode slides in a bottom bar
 * whose delete button asks for confirmation and then calls deleteFiles. On Android 11 and later,
 * deletion goes through a FileManager callback; on earlier versions each file is deleted directly.
 * The list size is saved before a viewer opens, and the activity recreates itself if the count has
 * changed on return.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.MediaFileUtils;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.UnitUtil;
import com.drasano.idepstech.view.CommonDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class ListActivity extends BaseForResultActivity implements View.OnClickListener {
    private RelativeLayout layoutBottom;
    private RecyclerView recyclerView;
    private Button btnSelect;
    private ImageView imgNone;

    private BaseAdapter adapter;
    /**
     * Holds the list returned by FileManager; the adapter indexes into it directly, so every
     * removal must be followed by an adapter notification.
     */
    private ArrayList<BaseFile> list;
    private boolean isSelectMode = false;
    private final int REQUEST_CODE_TO_DETAIL = 102;
    /**
     * Read from the intent; 2, the default, loads pictures and 1 loads videos.
     */
    private int mediaType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_base);
        mediaType = getIntent().getIntExtra("MediaGalleryToList", 2);
        if (mediaType == 2) {
            list = FileManager.getInstance().getPictureList();
        } else {
            list = FileManager.getInstance().getVideoList();
        }
        for(int i = 0; i < list.size(); i++){
            DDLog.i("file:" + list.get(i).getFilePath());
        }
        initView();
    }


    private void initView() {
        imgNone = findViewById(R.id.img_none);
        // The empty image is set only if the list starts empty here or becomes empty after a
        // delete.
        if (list.size() == 0) setEmptyUi();
        ((TextView) findViewById(R.id.tv_title)).setText(getString(mediaType == 1 ? R.string.txt_video_gallery : R.string.txt_picture_gallery));
        ImageButton btnReturn = findViewById(R.id.btn_return);
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(this);
        findViewById(R.id.btn_detail).setOnClickListener(this);
        btnSelect = findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);
        layoutBottom = findViewById(R.id.layout_bottom);
        GridLayoutManager manager = new GridLayoutManager(this, 5);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BaseAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(BaseFile data) {
                // Position is looked up by object rather than by adapter position, and clicks on
                // items no longer in the list are ignored.
                if (!list.contains(data)) return;
                int position = list.indexOf(data);
                if (isSelectMode) {
                    list.get(position).setSelect(!list.get(position).isSelect());
                    adapter.notifyItemChanged(position);
                } else {
                    try {
                        // Saved so onActivityResult can detect files deleted inside the viewer.
                        fileListLength = list.size();
                        if (mediaType == 1) {
                            Intent intent = new Intent(ListActivity.this, VideoPlayer2Activity.class);
                            // Videos receive the file object itself, while pictures receive only
                            // their index in the list.
                            intent.putExtra("file", data);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        } else {
                            Intent intent = new Intent(ListActivity.this, PhotoViewerLandscapeActivity.class);
                            intent.putExtra("position", position);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * List size captured just before a viewer is opened; it stays 0 until then.
     */
    private int fileListLength = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any size change, whatever the result code, rebuilds the activity so the grid reloads
        // from FileManager. For example, 12 pictures before opening the viewer and 11 afterwards
        // triggers recreate.
        if ((mediaType == 1 && fileListLength != FileManager.getInstance().getVideoList().size()) || (mediaType == 2 && fileListLength != FileManager.getInstance().getPictureList().size())) {
            recreate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_detail: {
                // The delete button does nothing unless select mode is on and at least one item is
                // selected.
                if (!isSelectMode || !hasFileSelected()) return;
                CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        deleteFiles();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            }
            case R.id.btn_return: {
                finish();
                break;
            }
            case R.id.btn_select: {
                // Toggling select mode also clears selections when leaving it (see setSelectUi).
                isSelectMode = !isSelectMode;
                setSelectUi();
                break;
            }
        }
    }

    /**
     * On Android 11 and later, the selected files are passed together to FileManager, and the
     * local list is pruned only if the callback reports success. On older versions, each selected
     * file is deleted one by one; a file that fails stays in the list and is then unselected when
     * select mode ends.
     */
    private void deleteFiles() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ArrayList<BaseFile> selectList = new ArrayList<>();
            for (BaseFile file : list) {
                if (file.isSelect()) {
                    selectList.add(file);
                }
            }
            FileManager.getInstance().deleteFiles(this, selectList, new MediaFileUtils.OnDeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        Iterator<BaseFile> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            BaseFile file = iterator.next();
                            if (file.isSelect()) {
                                iterator.remove();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        if (list.size() == 0) setEmptyUi();
                        if (isSelectMode) {
                            isSelectMode = false;
                            setSelectUi();
                        }
                    }
                }
            });
        } else {
            Iterator<BaseFile> iterator = list.iterator();
            while (iterator.hasNext()) {
                BaseFile file = iterator.next();
                if (file.isSelect()) {
                    if (FileManager.getInstance().deleteFile(file)) {
                        DDLog.w("删除:" + file.getFilePath());
                        // The index is taken before removal so notifyItemRemoved gets the item's
                        // old position.
                        int index = list.indexOf(file);
                        iterator.remove();
                        adapter.notifyItemRemoved(index);
                    } else {
                        DDLog.e("删除失败");
                    }
                }
            }
            // Leaving select mode afterwards hides the bottom bar and clears any remaining
            // selection flags.
            if (list.size() == 0) setEmptyUi();
            if (isSelectMode) {
                isSelectMode = false;
                setSelectUi();
            }
        }

    }

    /**
     * Returns false for a null or empty list.
     */
    private boolean hasFileSelected() {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isSelect()) return true;
            }
        }
        return false;
    }

    private void setSelectUi() {
        if (!isSelectMode) {
            AnimationUtil.transOutBottom(layoutBottom, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Selection flags are cleared on every item, but the grid is redrawn only if at least
            // one flag actually changed.
            boolean hasSelected = false;
            for (BaseFile file : list) {
                if (file.isSelect()) {
                    hasSelected = true;
                    file.setSelect(false);
                }
            }
            if (hasSelected) adapter.notifyDataSetChanged();
        } else {
            AnimationUtil.transInBottom(layoutBottom);
        }
        // The button reads cancel while selecting and select otherwise.
        btnSelect.setText(getString(isSelectMode ? R.string.txt_cancel : R.string.txt_select));
    }

    private void setEmptyUi() {
        imgNone.setVisibility(View.VISIBLE);
        imgNone.setImageResource(mediaType == 2 ? R.mipmap.img_bg_empty_picture : R.mipmap.img_bg_empty_video);
    }

    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {
        private OnItemClickListener listener;

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The item layout follows the media kind: 1 uses the video layout, and anything else
            // uses the picture layout.
            View view = LayoutInflater.from(ListActivity.this).inflate(mediaType == 1 ? R.layout.view_item_video_land : R.layout.view_item_picture_land, parent, false);
            return new BaseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            holder.imgThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (mediaType == 1) {
                if (file.getDurationFormatStr() != null) {
                    holder.tvInfo.setText(file.getDurationFormatStr());
                }
                // Glide first shows a preview at 0.2 of full size for videos and at 0.02 for
                // pictures, before the full image loads.
                Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.2f).into(holder.imgThumbnail);
            } else {
                if (file.getCreateTimeFormatStr() != null) {
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                }
                Glide.with(ListActivity.this).load(file.getFilePath()).thumbnail(0.02f).into(holder.imgThumbnail);
            }
            // A selected item shows the check image and a half-transparent thumbnail.
            holder.imgSelect.setVisibility(file.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(file.isSelect() ? 0.5f : 1f);
            // One adapter-wide click listener is shared by all items; the BaseFile is stored in
            // the view tag so onClick can recover which item was tapped.
            holder.layoutMain.setOnClickListener(this);
            holder.layoutMain.setTag(file);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.layout_main) {
                BaseFile data = (BaseFile) v.getTag();
                if (listener != null) listener.onItemClicked(data);
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    protected class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView tvInfo;
        ImageView imgThumbnail;
        ImageView imgSelect;
        RelativeLayout layoutMain;

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            this.tvInfo = itemView.findViewById(R.id.tv_info);
            this.imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            this.imgSelect = itemView.findViewById(R.id.img_select);
            this.layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }

    private interface OnItemClickListener {
        void onItemClicked(BaseFile file);
    }

    @Override
    protected void onDestroy() {
        // Resets select mode before destruction, which clears every item's selection flag and
        // starts the bottom bar's hide animation.
        isSelectMode = false;
        setSelectUi();
        super.onDestroy();
    }
}
