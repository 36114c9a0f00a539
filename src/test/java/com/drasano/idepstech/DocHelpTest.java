package com.drasano.idepstech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.github.barteksc.pdfviewer.PDFView;
import com.torrelin.baselib.SPHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/** J19: HelpActivity shows the document its type, language and connect type name. */
@RunWith(RobolectricTestRunner.class)
public class DocHelpTest {
    private static final String SUFFIX = "-pdfview.pdf";

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Opens HelpActivity and returns its PDFView once the pages are loaded. */
    static PDFView openHelp(Intent intent) throws InterruptedException {
        for (File f : cacheDir().listFiles()) f.delete();
        PDFView pdf = Robolectric.buildActivity(HelpActivity.class, intent).setup().get().findViewById(R.id.pdfView);
        waitFor("pages loaded", () -> pdf.getPageCount() > 0);
        return pdf;
    }

    /** The asset PDFView opened (it copies an asset to cache as name + "-pdfview.pdf"). */
    static String shownAsset(Intent intent) throws InterruptedException {
        openHelp(intent);
        String[] names = cacheDir().list((dir, name) -> name.endsWith(SUFFIX));
        assertEquals(1, names.length);
        return names[0].substring(0, names[0].length() - SUFFIX.length());
    }

    static Intent help(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("type", type);
    }

    private static File cacheDir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    @Test
    public void showsPagesOfChineseUsbHelp() throws Exception {
        SPHelper.getInstance().setConnectType(1);
        MultiLanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "简体中文");
        PDFView pdf = openHelp(help(0));
        assertEquals(1, pdf.getPageCount());
        File opened = new File(cacheDir(), "DepstechView_help_usb_ch.pdf" + SUFFIX);
        try (PDDocument doc = PDDocument.load(opened)) {
            assertEquals("Help (USB camera), Chinese", new PDFTextStripper().getText(doc).trim());
        }
        Bitmap shot = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor("page text drawn", () -> {
            pdf.draw(new Canvas(shot));
            for (int y = 0; y < shot.getHeight(); y++)
                for (int x = 0; x < shot.getWidth(); x++) if ((shot.getPixel(x, y) & 0xff) < 100) return true;
            return false;
        });
    }

    @Test
    public void assetNameFollowsTypeLanguageAndConnectType() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String[] lang = {"en", "ch"};
        for (int i = 0; i < 2; i++) {
            if (i == 1) MultiLanguageUtil.changeLanguage(app, "简体中文");
            String l = lang[i];
            SPHelper.getInstance().setConnectType(-1);
            assertEquals("DepstechView_help_wifi_" + l + ".pdf", shownAsset(help(0)));
            SPHelper.getInstance().setConnectType(0);
            assertEquals("DepstechView_help_wifi_" + l + ".pdf", shownAsset(help(0)));
            SPHelper.getInstance().setConnectType(1);
            assertEquals("DepstechView_help_usb_" + l + ".pdf", shownAsset(help(0)));
            assertEquals("DepstechView_help_usb_" + l + ".pdf", shownAsset(new Intent(app, HelpActivity.class)));
            assertEquals("depstech_agreement_" + l + ".pdf", shownAsset(help(1)));
            assertEquals("depstech_user_protocol_" + l + ".pdf", shownAsset(help(2)));
            assertEquals("destechview_register_" + l + ".pdf", shownAsset(help(3)));
        }
    }
}
