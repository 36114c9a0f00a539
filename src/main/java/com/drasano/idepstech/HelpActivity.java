/*
 * Displays a bundled PDF asset chosen by the intent's "type" extra (help guide, agreements or
 * registration), using the app flavor and the current language to pick the file. The chosen asset
 * is rendered by PDFView fitted to width, and the view is recycled when the activity is destroyed.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.torrelin.baselib.SPHelper;
import com.drasano.idepstech.utils.FlavorUtils;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.utils.UnitUtil;

public class HelpActivity extends BaseActivity {
    private PDFView pdfView;
    private int type = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_help);
        // A missing extra defaults to 0, which selects the help guide.
        type = getIntent().getIntExtra("type", 0);
        pdfView = findViewById(R.id.pdfView);
        ImageButton btnReturn = findViewById(R.id.btn_return);
        // The left padding is 40 dp and the other sides are 20 dp, which widens the tap area
        // towards the screen edge.
        btnReturn.setPadding(UnitUtil.dp2px(40), UnitUtil.dip2px(20), UnitUtil.dp2px(20), UnitUtil.dp2px(20));
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any exception while building or loading the PDF is swallowed, leaving the screen with
        // only the return button working.
        try {
            loadPdf();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the asset file name from type, flavor and language. For example, type 0 with connect
     * type 1 and a language string "en" gives "DepstechView_help_usb_en.pdf"; any connect type
     * other than 1 uses "wifi". Any type outside 0 to 3 sets the asset to null.
     */
    private void loadPdf() {
        boolean isChinese = MultiLanguageUtil.isChinese(this);
        String asset = "eutto_agreement_ch.pdf";
        if (type == 0) {
            String connectType = SPHelper.getInstance().getConnectType() == 1 ? "usb" : "wifi";
            asset = "DepstechView_help_" + connectType + "_" + getString(R.string.language) + ".pdf";
        } else if (type == 1) {
            if (FlavorUtils.isEutto()) {
                asset = "eutto_agreement_ch.pdf";
                if (!isChinese) asset = "eutto_agreement_en.pdf";
            } else {
                asset = "depstech_agreement_ch.pdf";
                if (!isChinese) {
                    asset = "depstech_agreement_en.pdf";
                }
            }
        } else if (type == 2) {
            // For the Eutto flavor, type 2 shows the Eutto agreement files instead of a user
            // protocol, English unless the language is Chinese.
            asset = "depstech_user_protocol_ch.pdf";
            if (FlavorUtils.isEutto()) {
                asset = "eutto_agreement_en.pdf";
                if (isChinese) asset = "eutto_agreement_ch.pdf";
            } else {
                if (!isChinese) {
                    asset = "depstech_user_protocol_en.pdf";
                }
            }
        } else if (type == 3) {
            asset = "destechview_register_ch.pdf";
            if (!isChinese) {
                asset = "destechview_register_en.pdf";
            }
        } else {
            asset = null;
        }
        // The page, load and error callbacks are empty, so load failures are not reported on
        // screen.
        pdfView.fromAsset(asset)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int pageNum, int pageCount) {

                    }
                })
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
                    }
                })
                .onPageError(new OnPageErrorListener() {
                    @Override
                    public void onPageError(int page, Throwable t) {
                    }
                })
                .scrollHandle(null)
                .spacing(10) // in dp
                .enableAnnotationRendering(true)
                .pageFitPolicy(FitPolicy.WIDTH)
                .load();
    }

    @Override
    protected void onDestroy() {
        // The PDF view is recycled before super so its rendering resources are released while the
        // view still exists.
        pdfView.recycle();
        super.onDestroy();
    }
}
