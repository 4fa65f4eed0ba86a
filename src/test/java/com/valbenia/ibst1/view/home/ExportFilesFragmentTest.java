/*
 * Robolectric tests for Home's second tab, which lists saved records. save() writes HistoryBean
 * records straight into SimpleDB under their end time, and openFilesPage then grants permissions,
 * builds HomeActivity, switches the pager to tab 1 and caches its list in rows. row, assertRow,
 * assertChecked and click all read home and rows, so every test saves or opens the page before
 * using them. The default zone is set to UTC so the row dates match the constants, and it is
 * restored afterwards.
 */
package com.valbenia.ibst1.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.history.HistoryActivity;
import com.valbenia.ibst1.view.history.HistoryExportActivity;
import com.valbenia.ibst1.view.history.HistoryLogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The files page of Home (its second tab): saved records, opening and exporting them, and deleting in edit mode. */
@RunWith(RobolectricTestRunner.class)
public class ExportFilesFragmentTest {

    private static final String MAC = "C4:7C:8D:6A:11:02";
    private static final long MARCH_5_2024_0800_UTC = 1709625600000L;
    /**
     * 86,400,000 ms; records are saved one day apart so their order by time is clear.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private TimeZone zone;
    private HomeActivity home;
    private RecyclerView rows;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        zone = TimeZone.getDefault();
        // With UTC, MARCH_5_2024_0800_UTC shows as 08:00:00 in the rows.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void listsEveryRecordAndOpensItsChartOrExport() {
        // the records' logger was deleted from the devices page: its records stay, and open
        MainApplication.getIntance().saveTempUnit("F");
        // Max 25.1 °C is 77.18 °F, shown as 77.2; min −3.5 °C is 25.7 °F. No device is saved for
        // MAC, yet the record still lists and opens.
        save("TS1000000001", MARCH_5_2024_0800_UTC, -35, 251, 40);
        // Max 8.5 °C is 47.3 °F and min 1.2 °C is 34.16 °F, shown as 34.2.
        HistoryBean newer = save("TS1000000002", MARCH_5_2024_0800_UTC + DAY, 40, 85, 12);
        openFilesPage();

        assertEquals(2, rows.getChildCount());
        // The newer record is listed first.
        assertRow(0, "SN: TS1000000002", "2024-03-06 08:00:00", "47.3℉", "34.2℉");
        assertRow(1, "SN: TS1000000001", "2024-03-05 08:00:00", "77.2℉", "25.7℉");

        row(0).findViewById(R.id.history_item_layout).performClick();
        Intent chart = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(MAC, chart.getStringExtra("macAddr"));
        assertEquals(newer.getTime(), chart.getLongExtra("time", 0));
        assertEquals(newer.getBeginTime(), chart.getLongExtra("beginTime", 0));
        assertEquals(Arrays.asList(40, 85, 12), chart.getIntegerArrayListExtra("historyList"));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, chart).setup().get();
        idle();
        assertEquals("* 3 samples saved", ((TextView) history.findViewById(R.id.text_summary_1)).getText().toString());
        history.findViewById(R.id.history_iv_logger).performClick();
        HistoryLogActivity log = Robolectric.buildActivity(HistoryLogActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        // All three readings lie in the 15 minutes before 08:00, on one day, so the log lists all
        // three.
        assertEquals(3, ((RecyclerView) log.findViewById(R.id.history_logger_list)).getAdapter().getItemCount());

        row(1).findViewById(R.id.history_export_btn).performClick();
        Intent export = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoryExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(MARCH_5_2024_0800_UTC, export.getLongExtra("time", 0));
        assertEquals(Arrays.asList(-35, 251, 40), export.getIntegerArrayListExtra("historyList"));
        HistoryExportActivity exportScreen = Robolectric.buildActivity(HistoryExportActivity.class, export).setup().get();
        exportScreen.findViewById(R.id.history_export_csv).performClick();
        // Storage permission was not granted in this test, so CSV export asks for it first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(exportScreen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void editSelectsAllOrSomeAndDeletesThemAfterAsking() {
        HistoryBean first = save("TS1000000001", MARCH_5_2024_0800_UTC, 10);
        save("TS1000000002", MARCH_5_2024_0800_UTC + DAY, 20);
        HistoryBean third = save("TS1000000003", MARCH_5_2024_0800_UTC + 2 * DAY, 30);
        openFilesPage();

        click(R.id.tv_history_edit);
        assertEquals("Done", text(R.id.tv_history_edit));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_history_delete).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_history_all).getVisibility());
        assertChecked(false, false, false);
        // Tapping All twice checks every row and then clears every row.
        click(R.id.tv_history_all);
        assertChecked(true, true, true);
        click(R.id.tv_history_all);
        assertChecked(false, false, false);

        // In edit mode a tap on a record checks it instead of opening it.
        row(0).findViewById(R.id.history_item_layout).performClick();
        row(2).findViewById(R.id.history_item_layout).performClick();
        // A null started activity shows the taps only checked the rows.
        assertNull(shadowOf(home).getNextStartedActivity());
        click(R.id.tv_history_delete);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.delete_history_confirm_layout).performClick();
        // Idles so the deletion and the list refresh posted by the confirm button complete.
        idle();

        assertFalse(ask.isShowing());
        assertEquals(1, rows.getChildCount());
        assertEquals("SN: TS1000000002", ((TextView) row(0).findViewById(R.id.fragment_files_deviceName)).getText());
        // Only the middle record's time stays in the stored index.
        assertEquals(Arrays.asList("" + (MARCH_5_2024_0800_UTC + DAY)), SimpleDB.getAllHistoryTime());
        // A deleted key still yields a record here, but with no readings.
        assertEquals(0, SimpleDB.getHistory("" + first.getTime()).getHistoryList().size());
        assertEquals(0, SimpleDB.getHistory("" + third.getTime()).getHistoryList().size());

        click(R.id.tv_history_edit);
        assertEquals("Edit", text(R.id.tv_history_edit));
        assertEquals(View.GONE, home.findViewById(R.id.tv_history_delete).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tv_history_all).getVisibility());
        // The check boxes hide again once edit mode ends.
        assertEquals(View.GONE, row(0).findViewById(R.id.history_item_rb_check).getVisibility());
    }

    @Test
    public void emptyRowReloadOnReturnAndSelectionDroppedOnDoneOrKeptOnCancel() {
        openFilesPage();
        // An empty store still gives the list one row, a plain TextView message.
        assertEquals(1, rows.getChildCount());
        assertEquals("No saved records", ((TextView) row(0)).getText().toString());

        // A record saved while elsewhere shows when the user comes back to the page.
        save("TS1000000001", MARCH_5_2024_0800_UTC, 10);
        save("TS1000000002", MARCH_5_2024_0800_UTC + DAY, 20);
        ViewPager pager = home.findViewById(R.id.home_vp_fragment);
        // Leaving the tab and returning must reload from storage: the two records saved after the
        // page opened now appear.
        pager.setCurrentItem(0);
        idle();
        pager.setCurrentItem(1);
        idle();
        assertEquals(2, rows.getChildCount());

        // Done drops the selection: back in edit mode nothing is checked and Delete asks nothing.
        click(R.id.tv_history_edit);
        row(0).findViewById(R.id.history_item_layout).performClick();
        // Two taps end edit mode and start it again; the earlier check must not survive.
        click(R.id.tv_history_edit);
        click(R.id.tv_history_edit);
        assertChecked(false, false);
        click(R.id.tv_history_delete);
        // No dialog has been shown yet in this test, so null means Delete asked nothing with no
        // rows checked.
        assertNull(ShadowDialog.getLatestDialog());

        // Cancel keeps the checked record, in the list and in storage.
        row(1).findViewById(R.id.history_item_layout).performClick();
        click(R.id.tv_history_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_history_cancel_layout).performClick();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, rows.getChildCount());
        assertEquals(2, SimpleDB.getAllHistoryTime().size());
        // Cancel keeps edit mode and the check on row 1.
        assertChecked(false, true);
    }

    private HistoryBean save(String serial, long time, Integer... readings) {
        HistoryBean record = new HistoryBean();
        record.setSnNumber(serial);
        record.setAddress(MAC);
        record.setTime(time);
        // The record starts 5 minutes before its end for each reading: 3 readings begin 15 minutes
        // earlier.
        record.setBeginTime(time - readings.length * 5 * 60 * 1000L);
        record.setHistoryList(new ArrayList<>(Arrays.asList(readings)));
        // Records are keyed by their end time as a decimal string, which getAllHistoryTime and
        // getHistory read back.
        SimpleDB.saveHistory("" + time, record);
        return record;
    }

    private void openFilesPage() {
        // Bluetooth and location were allowed before, so Home opens without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.home_vp_fragment)).setCurrentItem(1);
        idle();
        rows = home.findViewById(R.id.fragment_files_historyList);
    }

    private View row(int position) {
        // Child index stands for list position, which holds while every row is on screen, as with
        // these short lists.
        return rows.getChildAt(position);
    }

    private void assertRow(int position, String serial, String date, String max, String min) {
        assertEquals(serial, ((TextView) row(position).findViewById(R.id.fragment_files_deviceName)).getText());
        assertEquals(date, ((TextView) row(position).findViewById(R.id.fragment_files_date)).getText());
        assertEquals(max, ((TextView) row(position).findViewById(R.id.fragment_files_tv_maxTemp)).getText());
        assertEquals(min, ((TextView) row(position).findViewById(R.id.fragment_files_tv_minTemp)).getText());
    }

    private void assertChecked(boolean... expected) {
        // The row count must match, so a missing or extra row fails the check.
        assertEquals(expected.length, rows.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            CheckBox box = row(i).findViewById(R.id.history_item_rb_check);
            // The box must be visible, which only holds in edit mode.
            assertEquals(View.VISIBLE, box.getVisibility());
            assertEquals("row " + i, expected[i], box.isChecked());
        }
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Each click idles so the page's posted updates are applied before the next check.
        idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
