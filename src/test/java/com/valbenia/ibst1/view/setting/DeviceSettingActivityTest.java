/*
 * Drives DeviceSettingActivity against LoggerStandIn, a simulated logger that the tests configure
 * and make advertise, then disconnect and read back. savedLogger() stores the device as a scan
 * would, and open() starts the screen for its address. idle() then advances the main looper's
 * clock so connecting, reading and writing can progress. The tests check what a read shows and
 * what a save writes to the logger and to SimpleDB. They also cover how the minute and time zone
 * dialogs bound input, that a recording logger is read-only, and how an unheard or dropped logger
 * is handled. Each test pins the default time zone to Asia/Tokyo and restores it afterwards.
 */
package com.valbenia.ibst1.view.setting;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaygoo.widget.RangeSeekBar;
import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.host.LoggerStandIn;
import com.valbenia.ibst1.lib.BluetoothDataParser;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * Device settings: reading a logger's settings, editing and writing them back, against the logger stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingActivityTest {

    /**
     * One address, shared by savedLogger(), open() and the SimpleDB lookups.
     */
    private static final String ADDRESS = "AA:00:00:00:00:06";

    /**
     * The default zone from before the test, which tearDown puts back.
     */
    private TimeZone phoneZone;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        phoneZone = TimeZone.getDefault();
        // Fixing Tokyo makes the phone zone read GMT+9:00 on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // With the adapter shadow enabled, scanning and connecting can go ahead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void readAndShowFromDevicesPage() {
        // Fahrenheit here makes the alarm limits show in °F.
        MainApplication.getIntance().saveTempUnit("F");
        LoggerStandIn logger = savedLogger(0);
        logger.setNames("Kühlhaus Süd", "Vaccines", "Lyon");
        // As the assertions read them: 5 min interval, 30 min delay start, zone -5, read on, mode
        // off, limits 20 and 80 in tenths of °C.
        logger.setConfig(5, 30, -5, true, false, 20, 80);

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // The page's scan has to hear the advertisement; 100 ms lets it be handled before the
        // setting button is tapped.
        logger.advertise();
        idle(100);
        RecyclerView devices = home.get().findViewById(R.id.fragment_home_deviceList);
        devices.getChildAt(0).findViewById(R.id.view_home_rl_setting).performClick();
        // The settings screen is built from the intent the page started, so it gets the extras the
        // row passes.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        // Home is paused and stopped before the settings screen opens, as when navigating away.
        home.pause().stop();
        DeviceSettingActivity screen = Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup().get();

        // Right after setup the screen is connecting; 200 ms later it is reading, and within 4
        // more seconds the status hides and save appears.
        assertEquals("Connecting…", text(screen, R.id.setting_tv_status));
        idle(200);
        assertEquals("Reading data from the device…", text(screen, R.id.setting_tv_status));
        idle(4000);
        assertEquals(View.GONE, screen.findViewById(R.id.setting_tv_status).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_tv_save).getVisibility());

        assertEquals("Kühlhaus Süd", text(screen, R.id.setting_edit_companyName));
        assertEquals("Vaccines", text(screen, R.id.setting_edit_productName));
        assertEquals("Lyon", text(screen, R.id.setting_edit_placeOfOrigin));
        assertEquals("5 min", text(screen, R.id.setting_tv_interval_time));
        assertEquals("30 min", text(screen, R.id.setting_tv_delay_start_time));
        assertEquals("Device time zone: GMT-5:00", text(screen, R.id.setting_tv_timezone));
        assertEquals("(Phone time zone: GMT+9:00)", text(screen, R.id.setting_tv_phone_timezone));
        assertTrue(((RadioButton) screen.findViewById(R.id.setting_read_on)).isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.setting_mode_off)).isChecked());
        // Limits 20 and 80 tenths are 2.0 and 8.0 °C: 2.0 × 9/5 + 32 = 35.6 and 8.0 × 9/5 + 32 =
        // 46.4.
        assertEquals("Low alarm: 35.6℉", text(screen, R.id.setting_tv_temp_min));
        assertEquals("High alarm: 46.4℉", text(screen, R.id.setting_tv_temp_max));

        DeviceBean stored = SimpleDB.getDevice(ADDRESS);
        // The stored company name is kept encoded and padded, so it is decoded and trimmed before
        // comparing.
        assertEquals("Kühlhaus Süd", SimpleTools.decode(stored.getCompanyName()).trim());
        assertEquals(-5, stored.getTimeZone());
    }

    @Test
    public void saveWritesEverythingToTheLogger() {
        LoggerStandIn logger = savedLogger(0);
        // An old clock makes it visible below whether the save set the logger's clock.
        logger.setClock("20200101000000");
        DeviceSettingActivity screen = openAndRead(logger);

        ((EditText) screen.findViewById(R.id.setting_edit_companyName)).setText("Frigo Nord");
        ((EditText) screen.findViewById(R.id.setting_edit_productName)).setText("Insulin");
        ((EditText) screen.findViewById(R.id.setting_edit_placeOfOrigin)).setText("Lille");
        // Interval 15 and delay 2 go through their dialogs, the zone list picks GMT+3, and the
        // seek bar is set to -5 to 12.5 °C.
        enterMinutes(screen, R.id.setting_rl_interval, R.id.et_setting_interval, R.id.tv_setting_interval_confirm, "15");
        enterMinutes(screen, R.id.setting_rl_delay_start, R.id.et_setting_delay, R.id.tv_setting_delay_confirm, "2");
        timeZoneRow(screen, "GMT+3").performClick();
        screen.findViewById(R.id.setting_read_on).performClick();
        screen.findViewById(R.id.setting_mode_on).performClick();
        ((RangeSeekBar) screen.findViewById(R.id.setting_rangeSeek_temp)).setProgress(-5f, 12.5f);

        screen.findViewById(R.id.setting_tv_save).performClick();
        // Saving shows a dialog; within 4 seconds it has closed and the screen is finishing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(4000);
        assertTrue(screen.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertEquals("Frigo Nord", logger.getCompanyName());
        assertEquals("Insulin", logger.getProductName());
        assertEquals("Lille", logger.getPlaceOrigin());
        assertEquals(15, logger.getInterval());
        assertEquals(2, logger.getDelay());
        assertEquals(3, logger.getTimeZone());
        assertTrue(logger.isReadStop());
        assertTrue(logger.isRecordMode());
        // -5 °C and 12.5 °C reach the logger in tenths, as -50 and 125.
        assertEquals(-50, logger.getLowTemp());
        assertEquals(125, logger.getHighTemp());
        // the clock was taken (its CRC is right): it now runs in the logger's time zone, no longer in 2020
        LocalDateTime clock = LocalDateTime.parse(logger.getClock(), DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // The logger clock must be within 120 seconds of now at UTC+3, the zone just saved, not at
        // the phone's Tokyo time.
        LocalDateTime now = LocalDateTime.now(ZoneOffset.ofHours(3));
        assertTrue(clock + " vs " + now, Math.abs(Duration.between(clock, now).getSeconds()) < 120);

        DeviceBean stored = SimpleDB.getDevice(ADDRESS);
        // SimpleDB holds the company name encoded and passed through add_zore_after with 80, the
        // form the first test decodes.
        assertEquals(SimpleTools.add_zore_after(SimpleTools.encode("Frigo Nord"), 80), stored.getCompanyName());
        assertEquals(3, stored.getTimeZone());
    }

    @Test
    public void minuteDialogsKeep1To240AndTheZoneListRunsFromMinus11ToPlus12() {
        DeviceSettingActivity screen = openAndRead(savedLogger(0));

        EditText interval = openDialogField(screen, R.id.setting_rl_interval, R.id.et_setting_interval);
        interval.setText("500");
        // The field corrects values as they are typed: 500 becomes 240 and 0 becomes 1.
        assertEquals("240", interval.getText().toString());
        interval.setText("0");
        assertEquals("1", interval.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_setting_interval_confirm).performClick();
        assertEquals("1 min", text(screen, R.id.setting_tv_interval_time));
        // Confirming an empty interval leaves the shown 1 min unchanged.
        enterMinutes(screen, R.id.setting_rl_interval, R.id.et_setting_interval, R.id.tv_setting_interval_confirm, "");
        assertEquals("1 min", text(screen, R.id.setting_tv_interval_time));

        EditText delay = openDialogField(screen, R.id.setting_rl_delay_start, R.id.et_setting_delay);
        delay.setText("999");
        assertEquals("240", delay.getText().toString());
        // An empty delay, by contrast, confirms as 0 min.
        delay.setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_setting_delay_confirm).performClick();
        assertEquals("0 min", text(screen, R.id.setting_tv_delay_start_time));

        // Both ends of the zone list are checked, and the chosen zone is shown with :00 minutes.
        timeZoneRow(screen, "GMT-11").performClick();
        assertEquals("GMT-11:00", text(screen, R.id.setting_tv_timezone));
        timeZoneRow(screen, "GMT+12").performClick();
        assertEquals("GMT+12:00", text(screen, R.id.setting_tv_timezone));
    }

    @Test
    public void recordingLoggerIsReadOnlyAndNotRelinked() {
        // Status 2 is the recording state.
        LoggerStandIn logger = savedLogger(2);
        DeviceSettingActivity screen = openAndRead(logger);

        // Save is hidden, and the loop checks that each input control is disabled, naming its
        // resource on failure.
        assertEquals(View.GONE, screen.findViewById(R.id.setting_tv_save).getVisibility());
        for (int id : new int[]{R.id.setting_edit_companyName, R.id.setting_rl_interval, R.id.setting_rl_delay_start,
                R.id.setting_rl_timezone, R.id.setting_rangeSeek_temp, R.id.setting_read_on, R.id.setting_mode_off}) {
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isEnabled());
        }
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_1).getVisibility());

        // After a dropped link the screen does not reconnect, so there is still one connection,
        // and it shows no status.
        logger.dropLink();
        idle(1000);
        assertEquals(1, logger.getConnectionCount());
        assertEquals(View.GONE, screen.findViewById(R.id.setting_tv_status).getVisibility());
    }

    @Test
    public void outOfRangeReadsNothingAndADroppedLinkIsReconnected() {
        LoggerStandIn logger = savedLogger(0);
        logger.setNames("Acme", "", "");
        // The scan runs but the logger never advertises, so after 4 seconds the screen gives up
        // without connecting or filling in names.
        SimpleBluetoothManager.getInstance().startBLE(RuntimeEnvironment.getApplication());
        ActivityController<DeviceSettingActivity> away = open();
        idle(4000);
        assertEquals("Device not found. Move closer and try again.", text(away.get(), R.id.setting_tv_status));
        assertEquals(0, logger.getConnectionCount());
        assertEquals("", text(away.get(), R.id.setting_edit_companyName));
        // The first screen is fully torn down before the second one opens.
        away.pause().stop().destroy();

        // Once heard, the logger is connected within 200 ms.
        logger.advertise();
        DeviceSettingActivity screen = open().get();
        idle(200);
        assertTrue(logger.isConnected());
        logger.dropLink();
        // One task is enough for the dropped link to set the status back to connecting. Five
        // seconds later a second connection has finished the read.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals("Connecting…", text(screen, R.id.setting_tv_status));
        idle(5000);
        assertEquals(2, logger.getConnectionCount());
        assertEquals("Acme", text(screen, R.id.setting_edit_companyName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setting_tv_save).getVisibility());
    }

    /**
     * A logger saved from a scan (no names yet), as the scan screen leaves it.
     */
    private static LoggerStandIn savedLogger(int status) {
        LoggerStandIn logger = new LoggerStandIn(ADDRESS, "T1SET0000000006", 45, status);
        SimpleDB.saveDevice(ADDRESS, BluetoothDataParser.parseAdvData(ADDRESS,
                SimpleTools.bytesToHex(logger.scanRecord()).substring(14)));
        return logger;
    }

    private static ActivityController<DeviceSettingActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingActivity.class);
        // The screen finds its device through the macAddr extra.
        intent.putExtra("macAddr", ADDRESS);
        return Robolectric.buildActivity(DeviceSettingActivity.class, intent).setup();
    }

    /**
     * Scans as the devices page does, hears the logger and opens its settings until the read is done.
     */
    private static DeviceSettingActivity openAndRead(LoggerStandIn logger) {
        // The scan starts before the logger advertises so the advertisement is heard; 4 seconds
        // covers connecting and reading, as the first test's timings show.
        SimpleBluetoothManager.getInstance().startBLE(RuntimeEnvironment.getApplication());
        logger.advertise();
        DeviceSettingActivity screen = open().get();
        idle(4000);
        return screen;
    }

    private static EditText openDialogField(DeviceSettingActivity screen, int row, int field) {
        screen.findViewById(row).performClick();
        // Returns the field from the latest dialog, the one the row tap just opened.
        return ShadowDialog.getLatestDialog().findViewById(field);
    }

    private static void enterMinutes(DeviceSettingActivity screen, int row, int field, int confirm, String value) {
        openDialogField(screen, row, field).setText(value);
        ShadowDialog.getLatestDialog().findViewById(confirm).performClick();
    }

    /**
     * Opens the time zone list and scrolls it until the row with this name shows.
     */
    private static View timeZoneRow(DeviceSettingActivity screen, String name) {
        screen.findViewById(R.id.setting_rl_timezone).performClick();
        ListView zones = ShadowDialog.getLatestDialog().findViewById(R.id.timezone_list);
        // A ListView has children only for rows on screen, so each start position is selected and
        // laid out in turn until the named row shows. The AssertionError means no position showed
        // it.
        for (int first = 0; first < zones.getCount(); first++) {
            zones.setSelection(first);
            idle(1);
            for (int i = 0; i < zones.getChildCount(); i++) {
                if (name.equals(((TextView) zones.getChildAt(i).findViewById(R.id.timezone_tv_name)).getText().toString())) {
                    return zones.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(DeviceSettingActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms, running every task that falls due, delayed ones
        // included.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
