/*
 * The language names and the locales are parallel lists: index 0 is English and 1 is Chinese. The
 * chosen locale is stored as a language tag in private preferences, and attachBaseContext reads it
 * back for each new context.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * English (default resources) and Chinese (values-zh). The chosen language is stored and applied
 * to every context through attachBaseContext; with no choice stored the system locale is kept.
 */
public class MultiLanguageUtil {
    private static final List<String> LANGUAGES = Arrays.asList("English", "简体中文");
    private static final Locale[] LOCALES = {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE};
    private static final String SP_NAME = "language";
    private static final String KEY_LANGUAGE = "language";

    public static List<String> getSupportLanguages() {
        return LANGUAGES;
    }

    public static boolean isChinese(Context context) {
        // Only the language part is compared, so any Chinese locale counts whatever its region.
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
    }

    public static String getCurLanguage(Context context) {
        // Any locale other than Chinese is reported as English, even a third language.
        return LANGUAGES.get(isChinese(context) ? 1 : 0);
    }

    /**
     * Stores the choice and recreates the activity so its texts are loaded again.
     */
    public static void changeLanguage(Context context, String language) {
        int index = LANGUAGES.indexOf(language);
        // Unknown names and the language already in use are ignored, which avoids a needless
        // recreate.
        if (index < 0 || language.equals(getCurLanguage(context))) {
            return;
        }
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LANGUAGE, LOCALES[index].toLanguageTag()).apply();
        // Other contexts only store the choice. It takes effect when a context is next created.
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }

    public static Context attachBaseContext(Context base) {
        String tag = base.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        if (tag == null) {
            return base;
        }
        // Works on a copy, so the base context's configuration is left unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return base.createConfigurationContext(configuration);
    }
}
