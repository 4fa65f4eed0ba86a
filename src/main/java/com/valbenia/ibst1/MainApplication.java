package com.valbenia.ibst1;

import android.app.Application;

import com.valbenia.ibst1.lib.SimpleSharedPreferences;

/**
 * The app's Application: gives the code a static handle on the app context and keeps the chosen
 * temperature unit ("C" or "F") across restarts.
 */
public class MainApplication extends Application {

    private static final String KEY_TEMP_UNIT = "tempUnit";

    private static MainApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static MainApplication getIntance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any screen runs, so static helpers such as SimpleDB and LanguageUtil can
        // reach the context through getIntance.
        instance = this;
    }

    /**
     * "C" or "F"; "C" when nothing has been saved.
     */
    public String getTempUnit() {
        return SimpleSharedPreferences.getString(KEY_TEMP_UNIT, "C");
    }

    public void saveTempUnit(String unit) {
        SimpleSharedPreferences.putString(KEY_TEMP_UNIT, unit);
    }
}
