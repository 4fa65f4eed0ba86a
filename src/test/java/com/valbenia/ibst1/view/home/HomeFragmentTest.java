/*
 * Drives the devices page under Robolectric, with devices saved straight into SimpleDB and, where
 * live values are needed, a LoggerStandIn that advertises when told to. Each test saves its
 * devices first, then open() builds HomeActivity and takes the HomeFragment's list. row() and
 * assertRow() then read that list back one view holder at a time. The tests check how saved and
 * heard values are shown, how deleting goes through a confirm dialog, and what the chart button
 * does for each recording status. The home and rows fields are shared between open() and the
 * helpers, so open() must run before any row is read.
 */
package com.valbenia.ibst1.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.host.LoggerStandIn;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.device.ScanDeviceActivity;
import com.valbenia.ibst1.view.history.HistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The devices page (HomeFragment in HomeActivity, rows by HomeDevicesAdapter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HomeFragmentTest {

    /**
     * Two logger addresses differing only in the last byte; the tests expect rows in the order the
     * devices are saved.
     */
    private static final String A = "C4:7C:8D:6A:00:0A";
    private static final String B = "C4:7C:8D:6A:00:0B";

    /**
     * Set by open() and read by every row helper, so they stay null until open() has run.
     */
    private ActivityController<HomeActivity> home;
    private RecyclerView rows;

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void savedDevicesAreListedAndAHeardLoggerShowsItsLiveValues() {
        // Fahrenheit is chosen before opening, so every temperature below is the converted value,
        // and assertRow always expects ℉.
        MainApplication.getIntance().saveTempUnit("F");
        // save() takes address, serial, temp in tenths of °C, battery %, alarm and status.
        save(A, "IBS000000000010", 253, 40, 0, 2);
        // -105 is -10.5 °C: -10.5 × 9/5 + 32 = 13.1 °F.
        save(B, "IBS000000000011", -105, 90, 2, 1);
        LoggerStandIn logger = new LoggerStandIn(A, "IBS000000000010", 312, 3);
        logger.setBattery(75);
        open();

        // as saved: 253 tenths of °C = 77.5 °F, nothing heard yet so grey
        assertRow(0, "IBS000000000010", "40%", "77.5", R.color.veryGrayText, R.mipmap.icon_fine,
                R.mipmap.device_history_on, 0);
        assertRow(1, "IBS000000000011", "90%", "13.1", R.color.veryGrayText, R.mipmap.icon_low_alarm,
                R.mipmap.device_history_off, R.mipmap.device_history_delay);
        // With saved devices present, opening the page starts a scan.
        assertTrue(SimpleBluetoothManager.getInstance().mScanning);

        // A advertises 31.2 °C (over its 30.0 limit), 75 %, stopped; B is not heard
        logger.advertise();
        // The advertisement is handled on the main looper, so the row updates only after it idles.
        ShadowLooper.idleMainLooper();
        // 31.2 × 9/5 + 32 = 88.16, shown as 88.2; the value turns temp_color and the alarm icon
        // turns high.
        assertRow(0, "IBS000000000010", "75%", "88.2", R.color.temp_color, R.mipmap.icon_high_alarm,
                R.mipmap.device_history_on, R.mipmap.device_history_stop);
        assertRow(1, "IBS000000000011", "90%", "13.1", R.color.veryGrayText, R.mipmap.icon_low_alarm,
                R.mipmap.device_history_off, R.mipmap.device_history_delay);

        // leaving the page stops the scan and keeps what was heard
        home.pause();
        // Pausing must both clear mScanning and leave no LE scan callback on the adapter shadow,
        // while the heard 312 is already in SimpleDB.
        assertFalse(SimpleBluetoothManager.getInstance().mScanning);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(312, SimpleDB.getDevice(A).getTemp());
    }

    @Test
    public void deleteAsksAndOnlyConfirmingRemovesTheDevice() {
        save(A, "IBS000000000010", 253, 80, 0, 2);
        save(B, "IBS000000000011", 253, 80, 0, 2);
        open();

        // Cancelling the dialog must leave both rows in place.
        row(0).findViewById(R.id.view_home_rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_device_cancel_layout).performClick();
        assertEquals(2, rows.getAdapter().getItemCount());

        row(0).findViewById(R.id.view_home_rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_device_confirm_layout).performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        // Once the first row goes, B moves up to position 0.
        assertEquals("IBS000000000011", text(row(0), R.id.view_home_tv_deviceName));
        home.pause();
        // The database is read after pause and holds only B's address.
        assertEquals(Arrays.asList(B), SimpleDB.getAllMacAddress());

        // the last one gone: a single row offers to add a device, and nothing is scanned for
        home.resume();
        // With only B left, this delete removes the last device.
        row(0).findViewById(R.id.view_home_rl_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_device_confirm_layout).performClick();
        // A pause and resume cycle shows that an empty list starts no scan.
        home.pause().resume();
        assertFalse(SimpleBluetoothManager.getInstance().mScanning);
        // The one remaining row is the add-device prompt, not a device.
        assertEquals(1, rows.getAdapter().getItemCount());
        row(0).findViewById(R.id.home_add_device_btn).performClick();
        assertEquals(ScanDeviceActivity.class.getName(),
                shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chartButtonOpensTheHistoryOfARecordingLoggerAndOtherwiseSaysWhy() {
        // Each device's status equals its index, so row n has status n and serial IBS00000000001n.
        String[] addresses = {A, B, "C4:7C:8D:6A:00:0C"};
        for (int status = 0; status < 3; status++) {
            save(addresses[status], "IBS00000000001" + status, 253, 80, 0, status);
        }
        open();

        // Notices are read from resources so the check holds whatever their wording; status 0
        // expects notice1 and status 1 expects notice2.
        String[] notices = {home.get().getString(R.string.dialog_history_status_notice1),
                home.get().getString(R.string.dialog_history_status_notice2)};
        for (int status = 0; status < 2; status++) {
            row(status).findViewById(R.id.view_home_rl_history).performClick();
            Dialog notice = ShadowDialog.getLatestDialog();
            assertEquals(notices[status], ((TextView) notice.findViewById(R.id.history_notice_content)).getText().toString());
            notice.findViewById(R.id.tv_notice_confirm).performClick();
            // Confirming closes the notice, and nothing is started for statuses 0 and 1.
            assertFalse(notice.isShowing());
            assertNull(shadowOf(home.get()).getNextStartedActivity());
        }
        row(2).findViewById(R.id.view_home_rl_history).performClick();
        // Only the status 2 row starts HistoryActivity, passing its address as macAddr.
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(addresses[2], started.getStringExtra("macAddr"));
    }

    private void open() {
        // setup() runs create through resume; idling then lets the fragment attach and the list
        // lay out.
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Takes the list from the HomeFragment; if none is found, rows keeps its earlier value.
        for (Fragment fragment : home.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                rows = fragment.getView().findViewById(R.id.fragment_home_deviceList);
            }
        }
    }

    private View row(int position) {
        // Scrolling and idling lay out the requested row. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out, and that would throw here.
        rows.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertRow(int position, String serial, String battery, String temp, int colour, int alarmIcon,
                           int recordIcon, int recordStatusIcon) { // recordStatusIcon 0: none shown
        View row = row(position);
        assertEquals(serial, text(row, R.id.view_home_tv_deviceName));
        assertEquals(battery, text(row, R.id.view_home_tv_power));
        // The value and unit views are joined with a space and compared with temp plus ℉, so
        // Fahrenheit must be the saved unit.
        assertEquals(temp + " ℉", text(row, R.id.view_home_tv_tempValue) + " " + text(row, R.id.view_home_tv_unit));
        // getColor resolves the colour resource through the activity, for comparison with the
        // colour the text is drawn in.
        assertEquals(home.get().getColor(colour), ((TextView) row.findViewById(R.id.view_home_tv_tempValue)).getCurrentTextColor());
        assertEquals(alarmIcon, icon(row, R.id.view_home_iv_warning));
        assertEquals(recordIcon, icon(row, R.id.view_home_iv_history));
        ImageView statusIcon = row.findViewById(R.id.view_home_iv_history_status);
        // A status icon that is not visible counts as 0, the value callers pass for none shown.
        assertEquals(recordStatusIcon, statusIcon.getVisibility() == View.VISIBLE ? icon(row, R.id.view_home_iv_history_status) : 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was loaded from, for
        // comparison with the R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes a device into SimpleDB as if it had been saved earlier; temp is in tenths of °C, as
     * the 253 → 77.5 °F row shows.
     */
    private static void save(String address, String serial, int temp, int battery, int alarm, int status) {
        DeviceBean device = new DeviceBean();
        device.setAddress(address);
        device.setSnNumber(serial);
        device.setTemp(temp);
        device.setBattery(battery);
        device.setAlarm(alarm);
        device.setStatus(status);
        SimpleDB.saveDevice(address, device);
    }
}
