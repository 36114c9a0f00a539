/*
 * Full-screen dialog with two buttons. One opens a download page in the browser, picking the page
 * from the build flavor that FlavorUtils reports; the other dismisses the dialog.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.FlavorUtils;

import notchtools.geek.com.notchtools.NotchTools;

public class Android10NotSupportDialog extends AbsDialog {

    public Android10NotSupportDialog(final Context context) {
        super(context, R.layout.view_dialog_android10_not_support, R.style.ImageDetailDialog);
        // Switches to full screen through NotchTools before the size is set to fill the whole
        // screen.
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        findViewById(R.id.btn_jump_to_browser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each of the three flavor branches passes its own page address to jumpToBrowser;
                // the last branch covers every other flavor.
                if (FlavorUtils.isEutto()) {
                    jumpToBrowser(context, "https://brand-one.example/andorid_download.html");
                } else if (FlavorUtils.isDepstech()) {
                    jumpToBrowser(context,"https://brand-two.example/pages/app-download");
                }else {
                    jumpToBrowser(context,"https://brand-two.example/pages/android-download");
                }

            }
        });

        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Starts an ACTION_VIEW intent on the parsed URL and lets the system choose an app that
     * handles it.
     */
    public void jumpToBrowser(Context context, String url){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        context.startActivity(intent);
    }

    @Override
    protected void initView(Context context) {

    }

    /**
     * Left empty so the back key does not dismiss the dialog; only the return button closes it.
     */
    @Override
    public void onBackPressed() {
    }
}
