/*
 * Helpers and tests for HelpActivity, which picks a PDF asset from the intent's "type" extra, the
 * stored connect type and the app language. openHelp clears the cache folder, builds the activity
 * and waits until the PDFView has pages; shownAsset then finds the single cached copy ending in
 * SUFFIX and strips the suffix to get the asset name. Because shownAsset counts files in the
 * cache, it depends on openHelp having emptied the folder first. The other document tests reuse
 * shownAsset and help.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.WifiTests.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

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

/** HelpActivity shows the document its type, language and connect type name. */
@RunWith(RobolectricTestRunner.class)
public class DocHelpTest {
    /**
     * The PDFView copies an asset into the cache under the asset name plus this suffix, so the
     * suffix identifies which asset was opened.
     */
    private static final String SUFFIX = "-pdfview.pdf";

    /** Opens HelpActivity and returns its PDFView once the pages are loaded. */
    static PDFView openHelp(Intent intent) throws InterruptedException {
        // Clearing first leaves exactly one file with the suffix after opening, which shownAsset
        // asserts.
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
        // Removes the suffix, so "a.pdf-pdfview.pdf" gives "a.pdf".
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
        // Connect type 1 with simplified Chinese selects the USB help in its Chinese file.
        SPHelper.getInstance().setConnectType(1);
        MultiLanguageUtil.changeLanguage(RuntimeEnvironment.getApplication(), "简体中文");
        PDFView pdf = openHelp(help(0));
        assertEquals(1, pdf.getPageCount());
        File opened = new File(cacheDir(), "DepstechView_help_usb_ch.pdf" + SUFFIX);
        // PDFBox reads the text of the cached copy to check it is the Chinese USB help.
        try (PDDocument doc = PDDocument.load(opened)) {
            assertEquals("Help (USB camera), Chinese", new PDFTextStripper().getText(doc).trim());
        }
        Bitmap shot = Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888);
        // Redraws the view until some pixel has a blue channel under 100, meaning dark page text
        // has been rendered.
        waitFor("page text drawn", () -> {
            pdf.draw(new Canvas(shot));
            for (int y = 0; y < shot.getHeight(); y++)
                for (int x = 0; x < shot.getWidth(); x++) if ((shot.getPixel(x, y) & 0xff) < 100) return true;
            return false;
        });
    }

    @Test
    public void assetNameFollowsTypeAndConnectType() throws Exception {
        // Wi-Fi help and types 1 and 3, and Chinese names: the other document tests.
        SPHelper.getInstance().setConnectType(-1);
        // With -1 stored, type 0 opens the Wi-Fi help.
        assertEquals("DepstechView_help_wifi_en.pdf", shownAsset(help(0)));
        SPHelper.getInstance().setConnectType(1);
        assertEquals("DepstechView_help_usb_en.pdf", shownAsset(help(0)));
        // An intent with no "type" extra opens the same help as type 0.
        assertEquals("DepstechView_help_usb_en.pdf", shownAsset(new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)));
        // Type 2 opens the user protocol document.
        assertEquals("depstech_user_protocol_en.pdf", shownAsset(help(2)));
    }
}
