/*
 * Writes a device and a record straight through SimpleDB, sets °F by a click, the language by a
 * direct write and a remark through the log's dialog. It then clears the in-memory preferences
 * cache and the static app state, and checks each value on the home pages, the log and the
 * settings screen, so only what reached the phone's files can pass.
 */
package com.valbenia.ibst1.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.view.history.HistoryLogActivity;
import com.valbenia.ibst1.view.home.HomeActivity;
import com.valbenia.ibst1.view.setting.AppSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What the app keeps on the phone (devices, records, remarks, unit, language) shows on its screens after the app
 * was closed and started again.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String A = "C4:7C:8D:6A:00:0A";
    private static final String SERIAL = "IBS000000000010";
    /**
     * Local time is turned into milliseconds with the system zone, the same zone the app's own
     * time helpers use.
     */
    private static final long BEGIN = LocalDateTime.of(2024, 3, 10, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void devicesRecordsRemarksUnitAndLanguageShowAfterARestart() {
        // as a link from the scan screen and a read from the logger save them
        DeviceBean device = new DeviceBean();
        device.setAddress(A);
        device.setSnNumber(SERIAL);
        // The home row later shows this as "77.5" under °F: 25.3 × 9/5 + 32 = 77.54.
        device.setTemp(253);
        device.setInterval(1);
        SimpleDB.saveDevice(A, device);
        HistoryBean record = new HistoryBean();
        record.setAddress(A);
        record.setSnNumber(SERIAL);
        record.setBeginTime(BEGIN);
        // The record ends three minutes (180000 ms) after it begins; this end time in text form is
        // the key the record is saved under.
        record.setTime(BEGIN + 180000);
        record.setHistoryList(new ArrayList<>(Arrays.asList(-5, 0, 12)));
        SimpleDB.saveHistory("" + record.getTime(), record);
        // °F picked on the settings screen, French saved as the language picker saves it, a remark on the log
        Robolectric.buildActivity(AppSettingActivity.class).setup().get().findViewById(R.id.app_set_rb_unitF).performClick();
        SimpleSharedPreferences.putString("language", "fr");
        // Row 1 is edited; row 0 is left without a remark so the two icons can be told apart after
        // the restart.
        editIcon(openLog(), 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_remarks)).setText("door open");
        dialog.findViewById(R.id.tv_remarks_confirm).performClick();

        restart();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View row = ((RecyclerView) home.findViewById(R.id.fragment_home_deviceList)).getChildAt(0);
        assertEquals(SERIAL, text(row, R.id.view_home_tv_deviceName));
        assertEquals("77.5", text(row, R.id.view_home_tv_tempValue));
        ((ViewPager) home.findViewById(R.id.home_vp_fragment)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        row = ((RecyclerView) home.findViewById(R.id.fragment_files_historyList)).getChildAt(0);
        assertEquals("SN: " + SERIAL, text(row, R.id.fragment_files_deviceName));

        RecyclerView rows = openLog();
        // A row without a remark keeps the edit icon and the remarked row shows the text icon, so
        // the remark was kept for that row only.
        assertEquals(R.mipmap.ic_history_log_edit, shadowOf(editIcon(rows, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_history_log_text, shadowOf(editIcon(rows, 1).getDrawable()).getCreatedFromResId());
        editIcon(rows, 1).performClick();
        assertEquals("door open", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_remarks)).getText().toString());

        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.app_set_rb_unitF)).isChecked());
        assertEquals("Français", text(settings.getWindow().getDecorView(), R.id.app_set_tv_language));
        // The saved language is applied to the activity's configuration, not only shown as its
        // name.
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private static RecyclerView openLog() {
        HistoryBean record = SimpleDB.getHistory(SimpleDB.getAllHistoryTime().get(0));
        // The log is opened for the first saved record, with its begin time as both "time" and
        // "beginTime".
        Intent intent = new Intent(MainApplication.getIntance(), HistoryLogActivity.class).putExtra("macAddr", A)
                .putExtra("time", record.getBeginTime()).putExtra("beginTime", record.getBeginTime())
                .putIntegerArrayListExtra("historyList", record.getHistoryList());
        HistoryLogActivity log = Robolectric.buildActivity(HistoryLogActivity.class, intent).setup().get();
        // Idled so the rows are laid out; findViewHolderForAdapterPosition gives null for rows
        // that are not laid out.
        ShadowLooper.idleMainLooper();
        return log.findViewById(R.id.history_logger_list);
    }

    private static ImageView editIcon(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.history_logger_iv_edit);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // the app is closed and started again: what it keeps is read back from the phone's files
    private static void restart() {
        // ContextImpl keeps every SharedPreferences it opened in this static cache; emptying it
        // makes the next getSharedPreferences read the file again.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(StorageTest.class.getClassLoader(),
                "android.app.ContextImpl"), "sSharedPrefsCache", null);
        // After this the Bluetooth manager, scan cache and event bus start empty, as in a new
        // process.
        TestSupport.freshApp();
    }
}
