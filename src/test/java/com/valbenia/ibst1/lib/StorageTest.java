package com.valbenia.ibst1.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.view.history.HistoryLogActivity;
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
 * What the app keeps on the phone survives the app being closed and started again; what the user deleted does not.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String A = "C4:7C:8D:6A:00:0A";
    private static final String B = "C4:7C:8D:6A:00:0B";
    private static final long BEGIN = LocalDateTime.of(2024, 3, 10, 8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void whatWasSavedSurvivesARestartAndDeletedThingsStayGone() {
        DeviceBean a = device(A, "IBS000000000010");
        a.setInterval(15);
        a.setDelay(30);
        a.setTimeZone(-5);
        a.setReadStop(true);
        a.setRecodeMode(true);
        a.setLowTemp(-200);
        a.setHighTemp(85);
        a.setCompanyName(SimpleTools.encode("Kühlhaus Nord"));
        a.setProductName(SimpleTools.encode("Vaccines"));
        a.setPlaceOrigin(SimpleTools.encode("Hall 3"));
        SimpleDB.saveDevice(A, a);
        SimpleDB.saveDevice(B, device(B, "IBS000000000011"));
        SimpleDB.saveHistory("1710057600000", history(A, -5, 0, 12));
        SimpleDB.saveHistory("1710144000000", history(B, 250));
        MainApplication.getIntance().saveTempUnit("F");
        SimpleSharedPreferences.putString("language", "fr");

        restart();
        assertEquals(Arrays.asList(A, B), SimpleDB.getAllMacAddress());
        DeviceBean kept = SimpleDB.getDevice(A);
        assertEquals("IBS000000000010", kept.getSnNumber());
        assertEquals(Arrays.asList(15, 30, -5, -200, 85), Arrays.asList(kept.getInterval(), kept.getDelay(),
                kept.getTimeZone(), kept.getLowTemp(), kept.getHighTemp()));
        assertTrue(kept.isReadStop() && kept.isRecodeMode());
        assertEquals("Kühlhaus Nord|Vaccines|Hall 3", SimpleTools.decode(kept.getCompanyName()) + "|"
                + SimpleTools.decode(kept.getProductName()) + "|" + SimpleTools.decode(kept.getPlaceOrigin()));
        assertEquals(Arrays.asList("1710144000000", "1710057600000"), SimpleDB.getAllHistoryTime());
        HistoryBean record = SimpleDB.getHistory("1710057600000");
        assertEquals(Arrays.asList(-5, 0, 12), record.getHistoryList());
        assertEquals(BEGIN, record.getBeginTime());
        assertEquals(A + " IBS000000000010", record.getAddress() + " " + record.getSnNumber());
        // the settings screen, opened anew, shows the saved unit and language
        AppSettingActivity settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.app_set_rb_unitF)).isChecked());
        assertEquals("Français", ((TextView) settings.findViewById(R.id.app_set_tv_language)).getText().toString());
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());

        SimpleDB.deleteDevice(B);
        SimpleDB.deleteHistory("1710144000000");
        restart();
        assertEquals(Arrays.asList(A), SimpleDB.getAllMacAddress());
        assertNull(SimpleDB.getDevice(B));
        assertEquals(Arrays.asList("1710057600000"), SimpleDB.getAllHistoryTime());
        assertTrue(SimpleDB.getHistory("1710144000000").getHistoryList().isEmpty());
    }

    @Test
    public void aDeviceWithoutRemarksGetsThemOnTheLogScreenAndKeepsThem() {
        SimpleDB.saveDevice(A, device(A, "IBS000000000010"));
        assertNull(SimpleDB.getDeviceHistoryMarkData(A));
        HistoryLogActivity log = openLog();
        RecyclerView rows = log.findViewById(R.id.history_logger_list);
        assertEquals(3, rows.getAdapter().getItemCount());

        // no remarks saved: the screen works on an empty map, so a remark can be written
        editIcon(rows, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.et_remarks)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_remarks)).setText("door open");
        dialog.findViewById(R.id.tv_remarks_confirm).performClick();

        restart();
        assertEquals("door open", SimpleDB.getDeviceHistoryMarkData(A).get(String.valueOf(BEGIN / 1000 + 60)));
        rows = openLog().findViewById(R.id.history_logger_list);
        assertEquals(R.mipmap.ic_history_log_edit, shadowOf(editIcon(rows, 0).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_history_log_text, shadowOf(editIcon(rows, 1).getDrawable()).getCreatedFromResId());
    }

    private static HistoryLogActivity openLog() {
        ArrayList<Integer> readings = new ArrayList<>(Arrays.asList(-5, 0, 12));
        Intent intent = new Intent(MainApplication.getIntance(), HistoryLogActivity.class).putExtra("macAddr", A)
                .putExtra("time", BEGIN).putExtra("beginTime", BEGIN).putIntegerArrayListExtra("historyList", readings);
        HistoryLogActivity log = Robolectric.buildActivity(HistoryLogActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return log;
    }

    private static ImageView editIcon(RecyclerView rows, int position) {
        return rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.history_logger_iv_edit);
    }

    private static DeviceBean device(String address, String serial) {
        DeviceBean device = new DeviceBean();
        device.setAddress(address);
        device.setSnNumber(serial);
        device.setInterval(1);
        return device;
    }

    private static HistoryBean history(String address, Integer... readings) {
        HistoryBean history = new HistoryBean();
        history.setAddress(address);
        history.setSnNumber(SimpleDB.getDevice(address).getSnNumber());
        history.setBeginTime(BEGIN);
        history.setHistoryList(new ArrayList<>(Arrays.asList(readings)));
        return history;
    }

    // the app is closed and started again: what it keeps is read back from the phone's files
    private static void restart() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(StorageTest.class.getClassLoader(),
                "android.app.ContextImpl"), "sSharedPrefsCache", null);
        TestSupport.freshApp();
    }
}
