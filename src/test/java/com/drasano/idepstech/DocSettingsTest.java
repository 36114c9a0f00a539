/*
 * Robolectric tests of SettingActivity: the language row changes the screen's texts and the
 * language of the help and agreement assets, MultiLanguageUtil stores only known languages, and
 * with no camera joined the Wi-Fi row leads to the system Wi-Fi settings. Each test starts from a
 * fresh network so no Wi-Fi camera is present. clicked taps a view and returns the intent it
 * started, which shownAsset then opens to read the asset name.
 */
package com.drasano.idepstech;

import static com.drasano.idepstech.DocHelpTest.shownAsset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.torrelin.baselib.config.GlobalState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** SettingActivity's language, help and agreement rows, Wi-Fi row with no camera. */
@RunWith(RobolectricTestRunner.class)
public class DocSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noWifiCamera() throws Exception {
        WifiTests.freshNetwork();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the click starts nothing.
     */
    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void languagePickSwitchesTextsAndHelpAsset() throws Exception {
        GlobalState.isYingYongBao = true;
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals("Settings", text(c.get(), R.id.tv_title));
        assertEquals("English", text(c.get(), R.id.tv_language));
        // The screen starts in English, so the agreement opens the _en file.
        assertEquals("depstech_agreement_en.pdf", shownAsset(clicked(c.get(), R.id.tv_agreement)));

        c.get().findViewById(R.id.tv_language).performClick();
        // Entry 1 of the language list is simplified Chinese; the title is compared with the
        // string resolved under a Chinese configuration, so the test does not hard-code Chinese
        // text.
        WifiTests.pick(1);
        Configuration zh = new Configuration(app.getResources().getConfiguration());
        zh.setLocale(Locale.SIMPLIFIED_CHINESE);
        assertEquals(app.createConfigurationContext(zh).getString(R.string.txt_related_setting), text(c.get(), R.id.tv_title));
        assertEquals("简体中文", text(c.get(), R.id.tv_language));
        // After the switch both the help and the agreement assets use the _ch names.
        assertEquals("DepstechView_help_wifi_ch.pdf", shownAsset(clicked(c.get(), R.id.tv_help)));
        assertEquals("depstech_agreement_ch.pdf", shownAsset(clicked(c.get(), R.id.tv_agreement)));

        c.get().findViewById(R.id.tv_language).performClick();
        // Entry 0 brings back English and the _en help.
        WifiTests.pick(0);
        assertEquals("Settings", text(c.get(), R.id.tv_title));
        assertEquals("DepstechView_help_wifi_en.pdf", shownAsset(clicked(c.get(), R.id.tv_help)));
    }

    @Test
    public void languageChoiceIsStoredAndApplied() {
        // With no stored choice the attached context uses English, so the "language" string is
        // "en".
        Context plain = MultiLanguageUtil.attachBaseContext(app);
        assertEquals("en", plain.getString(R.string.language));
        assertEquals("English", MultiLanguageUtil.getCurLanguage(plain));
        MultiLanguageUtil.changeLanguage(app, "Deutsch");
        // An unsupported name such as "Deutsch" stores nothing.
        assertNull(app.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", null));
        MultiLanguageUtil.changeLanguage(app, "简体中文");
        // Simplified Chinese is stored as "zh-CN" under the "language" preference, and the next
        // attached context resolves "ch" and reports Chinese.
        assertEquals("zh-CN", app.getSharedPreferences("language", Context.MODE_PRIVATE).getString("language", null));
        Context chinese = MultiLanguageUtil.attachBaseContext(app);
        assertEquals("ch", chinese.getString(R.string.language));
        assertEquals("简体中文", MultiLanguageUtil.getCurLanguage(chinese));
        assertTrue(MultiLanguageUtil.isChinese(chinese));
    }

    @Test
    public void wifiRowWithoutCameraLeadsToSystemWifiSettings() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The connect row is visible with no camera joined, and the change-Wi-Fi table stays
        // hidden after the click.
        assertEquals(View.VISIBLE, s.findViewById(R.id.tb_wifi_connect).getVisibility());
        s.findViewById(R.id.tv_wifi_connect).performClick();
        ToWifiSettingDialog dialog = (ToWifiSettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, s.findViewById(R.id.table_change_wifi).getVisibility());
        // The dialog's button opens the system Wi-Fi settings and dismisses the dialog.
        dialog.findViewById(R.id.btn_to_setting).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        assertTrue(!dialog.isShowing());
    }
}
