package com.valbenia.ibst1.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;

import java.util.Locale;

/**
 * The app language: the code saved by the language screen (SimpleSharedPreferences key "language",
 * "en" when none is saved), applied to each screen by BaseActivity, and the names shown for the
 * codes en, fr, it, ru, ja, es, de and zh.
 */
public class LanguageUtil {

    private static final String LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "en";

    /**
     * The saved language code, "en" when none is saved.
     */
    private static String getLanguageCode() {
        // Read on every call, so a newly saved code applies to the next screen created.
        return SimpleSharedPreferences.getString(LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * A context whose resources use the saved language; BaseActivity attaches it as its base.
     */
    public static Context wrapContext(Context context) {
        // A copy, so the context's own configuration is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Only the language is set, so the saved code gives a locale with no country.
        config.setLocale(new Locale(getLanguageCode()));
        return context.createConfigurationContext(config);
    }

    /**
     * Puts the saved language into these resources when they show another one.
     */
    @SuppressWarnings("deprecation")
    public static void applyLanguage(Resources resources) {
        Locale locale = new Locale(getLanguageCode());
        Configuration config = resources.getConfiguration();
        // Updating only on a change leaves an already matching configuration untouched.
        if (!locale.getLanguage().equals(config.locale.getLanguage())) {
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * The name shown for a language code, in the saved language; English for an unknown code.
     */
    public static String getLanguageTitle(String code) {
        int id;
        // A null code throws NullPointerException, since a switch on a String calls hashCode.
        switch (code) {
            case "fr":
                id = R.string.activity_lanaguage_French;
                break;
            case "it":
                id = R.string.activity_lanaguage_Italian;
                break;
            case "ru":
                id = R.string.activity_lanaguage_Russian;
                break;
            case "ja":
                id = R.string.activity_lanaguage_Japanese;
                break;
            case "es":
                id = R.string.activity_lanaguage_Spanish;
                break;
            case "de":
                id = R.string.activity_lanaguage_German;
                break;
            case "zh":
                id = R.string.activity_lanaguage_Chinese;
                break;
            case "en":
            default:
                id = R.string.activity_lanaguage_English;
                break;
        }
        // Wrapping the application context makes the name follow the saved language even when the
        // system language differs.
        return wrapContext(MainApplication.getIntance()).getString(id);
    }
}
