/*
 * Tests the app settings screen and the language picker under Robolectric, reading views straight
 * from the activities. The unit tests tap the °C/°F radio buttons and read the saved unit back
 * from MainApplication. One of them also opens HomeActivity to see a saved device shown in °F. The
 * language tests tap a picker row, confirm in its dialog, and check the code saved under
 * "language", the restart intent and the text later screens show. collect() walks a window's views
 * for the text helpers, and french() resolves the expected French strings from resources.
 */
package com.valbenia.ibst1.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleSharedPreferences;
import com.valbenia.ibst1.view.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The settings screen (version, language, °C/°F) and the language picker. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /**
     * Language codes and display names in picker row order; index i of each array describes the
     * same row, and the picker must show exactly these eight.
     */
    private static final String[] CODES = {"en", "fr", "it", "ru", "ja", "es", "de", "zh"};
    private static final String[] NAMES = {"English", "Français", "Italiano", "Русский", "日本語", "Español",
            "Deutsch", "中文"};

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void settingsShowVersionAndLanguageAndSwitchingToFahrenheitShowsTemperaturesInF() {
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        // A fresh app shows this version and English, with °C as the starting unit.
        assertEquals("1.0.3", text(settings, R.id.app_set_tv_version));
        assertEquals("English", text(settings, R.id.app_set_tv_language));
        assertTrue(radio(settings, R.id.app_set_rb_unitC).isChecked());

        // Tapping °F saves F at once, with no separate save step.
        settings.findViewById(R.id.app_set_rb_unitF).performClick();
        assertEquals("F", MainApplication.getIntance().getTempUnit());

        DeviceBean device = new DeviceBean();
        device.setAddress("C0:00:00:00:00:01");
        device.setSnNumber("VALBENIA00000001");
        // 253 is 25.3 °C: 25.3 × 9/5 + 32 = 77.54, shown as 77.5 with ℉ (U+2109) as the unit.
        device.setTemp(253);
        device.setBattery(80);
        SimpleDB.saveDevice(device.getAddress(), device);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Idling lets the device list lay out before its row views are read.
        ShadowLooper.idleMainLooper();
        assertEquals("77.5", text(home, R.id.view_home_tv_tempValue));
        assertEquals("\u2109", text(home, R.id.view_home_tv_unit));
    }

    @Test
    public void theSavedUnitIsMarkedAndSwitchingBackSavesCelsius() {
        // Saving F before the screen opens checks that the radio buttons follow the stored unit.
        MainApplication.getIntance().saveTempUnit("F");
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertTrue(radio(settings, R.id.app_set_rb_unitF).isChecked());
        assertFalse(radio(settings, R.id.app_set_rb_unitC).isChecked());

        settings.findViewById(R.id.app_set_rb_unitC).performClick();
        assertEquals("C", MainApplication.getIntance().getTempUnit());
    }

    @Test
    public void aConfirmedLanguageRestartsHomeInThatLanguageAndSurvivesTheRestart() {
        AppSettingLanguageActivity picker = Robolectric.buildActivity(AppSettingLanguageActivity.class).setup().get();
        // English, row 0, is marked before any language is chosen.
        assertEquals(0, markedRow(picker));
        for (int i = 0; i < NAMES.length; i++) {
            assertEquals(NAMES[i], rowName(picker, i));
        }

        // Row 1 is French; Confirm is matched by its English text because English is still in use.
        tapRow(picker, 1);
        clickText(ShadowDialog.getLatestDialog(), "Confirm");
        assertEquals("fr", SimpleSharedPreferences.getString("language", null));
        Intent restart = shadowOf(picker).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task so home is rebuilt in the new language, and the picker
        // finishes itself.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(picker.isFinishing());

        // Home is built from the restart intent and must show the French devices tab and not the
        // English label.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(home).contains(french(R.string.home_tab_devices)));
        assertFalse(texts(home).contains("Devices"));
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertTrue(texts(settings).contains(french(R.string.app_setting_help)));
        assertFalse(texts(settings).contains("Help"));
        assertEquals("Français", text(settings, R.id.app_set_tv_language));
    }

    @Test
    public void eachRowSavesItsOwnCodeWhichIsMarkedAndNamedAfterwards() {
        for (int i = 0; i < CODES.length; i++) {
            // Each pass builds a new picker, since the previous one may have finished after
            // confirming.
            AppSettingLanguageActivity picker = Robolectric.buildActivity(AppSettingLanguageActivity.class).setup().get();
            tapRow(picker, i);
            // The button is found by the picker's own confirm string because each pass leaves the
            // previous language saved.
            clickText(ShadowDialog.getLatestDialog(), picker.getString(R.string.btn_confirm));
            assertEquals(CODES[i], SimpleSharedPreferences.getString("language", null));

            AppSettingLanguageActivity again = Robolectric.buildActivity(AppSettingLanguageActivity.class).setup().get();
            // A fresh picker must tick the row just chosen, and settings must name it as that row
            // does; the code is the failure message.
            assertEquals(CODES[i], i, markedRow(again));
            AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
            assertEquals(CODES[i], rowName(again, i), text(settings, R.id.app_set_tv_language));
        }
    }

    /** The app's French text (values-fr), whatever its wording. */
    private static String french(int id) {
        // Copies the current configuration and changes only its locale to French before resolving
        // the string.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.setLocale(Locale.FRENCH);
        return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RadioButton radio(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static ListView list(Activity picker) {
        // Idles before the list is read so its rows are laid out.
        ShadowLooper.idleMainLooper();
        return picker.findViewById(R.id.language_lv_lanList);
    }

    private static String rowName(Activity picker, int row) {
        // getChildAt uses the row index directly, which works because all eight rows are children
        // at once, as markedRow checks.
        return ((TextView) list(picker).getChildAt(row).findViewById(R.id.item_language_tv_name)).getText().toString();
    }

    /** The one row whose tick shows. */
    private static int markedRow(Activity picker) {
        ListView list = list(picker);
        // All eight languages must be on screen together.
        assertEquals(8, list.getChildCount());
        int marked = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.item_language_tv_check).getVisibility() == View.VISIBLE) {
                // A second visible tick fails here, so the result is the one ticked row, or -1 if
                // none is ticked.
                assertEquals(-1, marked);
                marked = i;
            }
        }
        return marked;
    }

    private static void tapRow(Activity picker, int row) {
        ListView list = list(picker);
        // Position and id are both the row index.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    /** Taps the view in the dialog that shows this text. */
    private static void clickText(Dialog dialog, String text) {
        List<View> found = new ArrayList<>();
        // Searches the whole dialog window; exactly one shown view may carry the text, which is
        // also the failure message.
        collect(dialog.getWindow().getDecorView(), text, found);
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        // Idles so that whatever the click posts runs before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    private static List<String> texts(Activity activity) {
        List<View> views = new ArrayList<>();
        // A null text matches every shown TextView, so this gathers all visible texts.
        collect(activity.getWindow().getDecorView(), null, views);
        List<String> texts = new ArrayList<>();
        for (View v : views) {
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    private static void collect(View view, String text, List<View> found) {
        // A view counts only while isShown(), which also needs every ancestor to be visible; a
        // ViewGroup's children are then searched depth first, in order.
        if (view instanceof TextView && view.isShown()
                && (text == null || text.equals(((TextView) view).getText().toString()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
