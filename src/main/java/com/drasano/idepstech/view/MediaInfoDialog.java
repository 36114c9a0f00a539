/*
 * Fills the detail fields from a BaseFile in its constructor. By then AbsDialog has inflated the
 * layout and initView has wired the close button.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;

/**
 * Details of a picture or video; resolution, duration and bit rate are shown for videos only.
 */
public class MediaInfoDialog extends AbsDialog {

    public MediaInfoDialog(Context context, BaseFile file) {
        super(context, R.layout.view_dialog_media_info);
        ((TextView) findViewById(R.id.tv_name)).setText(file.getFileName());
        ((TextView) findViewById(R.id.tv_path)).setText(file.getFilePath());
        ((TextView) findViewById(R.id.tv_time)).setText(file.getCreateTimeFormatStr());
        ((TextView) findViewById(R.id.tv_size)).setText(file.getSizeFormatStr());
        // A media type of 1 fills the video fields; any other value hides the whole video block.
        if (file.getMediaType() == 1) {
            ((TextView) findViewById(R.id.tv_resolution)).setText(file.getWidth() + "x" + file.getHeight());
            ((TextView) findViewById(R.id.tv_duration)).setText(file.getDurationFormatStr());
            ((TextView) findViewById(R.id.tv_bit_rate)).setText(file.getBitRate() + "KB/s");
        } else {
            findViewById(R.id.layout_video_info).setVisibility(View.GONE);
        }
    }

    @Override
    protected void initView(Context context) {
        // Close is the only button. Back and outside taps follow the Dialog defaults, since
        // cancelable is left unchanged.
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }
}
