package com.valbenia.ibst1.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.valbenia.ibst1.MainApplication;

/**
 * Small text settings (language, temperature unit) kept in the app's SharedPreferences. Writes are
 * committed at once, so they survive the process ending right after (HomeActivity exits on back).
 */
public class SimpleSharedPreferences {

    private static final String PREFS_NAME = "settings";

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE: only this app can read or write the "settings" file.
        return MainApplication.getIntance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        // commit() rather than apply(): the write is on disk before this returns, which is what
        // lets it survive the process ending right after.
        getPreferences().edit().putString(key, value).commit();
    }
}
