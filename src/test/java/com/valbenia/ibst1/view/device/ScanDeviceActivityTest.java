/*
 * Tests the scan screen for adding loggers, with LoggerStandIn objects advertising through
 * Robolectric's Bluetooth adapter and the main looper advanced in small steps. The MessageEvent
 * types posted on the EventBus are collected in events, so tests can check what the screen
 * announced: 1 after loggers are added, 2 then 3 around linking a serial. Results are checked in
 * three places: the rows of the scan list, found by their exact text; the devices SimpleDB holds
 * afterwards; and the home screen's list. The linking tests start from a logger advertising the
 * PLACEHOLDER serial and go through its scan-code dialog.
 */
package com.valbenia.ibst1.view.device;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.event.MessageEvent;
import com.valbenia.ibst1.host.LoggerStandIn;
import com.valbenia.ibst1.lib.BluetoothDataParser;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.home.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Adding loggers: the scan screen against the logger stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanDeviceActivityTest {

    /**
     * Serial advertised by a logger not yet linked; its row is the one with the scan-code button.
     */
    private static final String PLACEHOLDER = "VALBENIA00000000";

    /**
     * Event types in the order they were posted; each test runs on a fresh instance, so the list
     * starts empty.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.freshApp();
        // The scan only has something to hear with the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registering the test itself lets onMessageEvent record what the screens post.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onMessageEvent(MessageEvent event) {
        events.add(event.getEventType());
    }

    @Test
    public void findAndAddFromHomePage() {
        LoggerStandIn saved = new LoggerStandIn("AA:00:00:00:00:01", "T1SAVED00000001", 215, 0);
        LoggerStandIn first = new LoggerStandIn("C4:7F:51:00:10:01", "T1NEW0000000002", 40, 0);
        LoggerStandIn second = new LoggerStandIn("C4:7F:51:00:10:02", "T1NEW0000000003", 50, 0);
        LoggerStandIn late = new LoggerStandIn("C4:7F:51:00:10:03", "T1NEW0000000004", 60, 0);
        // Saves the first logger as an already added device, built from its advertisement:
        // parseAdvData gets the record's hex with its first 14 digits (7 bytes) cut off.
        SimpleDB.saveDevice(saved.getAddress(), BluetoothDataParser.parseAdvData(saved.getAddress(),
                SimpleTools.bytesToHex(saved.scanRecord()).substring(14)));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(100);
        home.get().findViewById(R.id.fragment_home_addDevice).performClick();
        // The home page's add button must start the scan screen; its intent is reused to build
        // that screen.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), intent.getComponent().getClassName());
        // Home is stopped while the scan screen is in front and restarted later to see whether it
        // reloads.
        home.pause().stop();
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class, intent).setup().get();

        saved.advertise();
        first.advertise();
        second.advertise();
        idle(100);
        RecyclerView list = scan.findViewById(R.id.scan_rv_device);
        // Three loggers heard but two rows: the one already in SimpleDB is left out.
        assertEquals(2, list.getAdapter().getItemCount());

        // Rows show the serial after an "SN：" prefix with a full-width colon, so the searched text
        // must match that exactly.
        row(list, "SN：T1NEW0000000002").findViewById(R.id.addDevice_item_layout).performClick();
        // a logger heard after the check leaves the check mark on the logger it was made for
        late.advertise();
        idle(100);
        // The late logger adds a third row; the loop then checks that only the serial ending in 2
        // is still checked.
        assertEquals(3, list.getChildCount());
        for (String sn : new String[]{"T1NEW0000000002", "T1NEW0000000003", "T1NEW0000000004"}) {
            CheckBox box = row(list, "SN：" + sn).findViewById(R.id.addDevice_item_rb_check);
            assertEquals(sn, sn.endsWith("2"), box.isChecked());
        }
        scan.findViewById(R.id.scan_btn_add).performClick();

        // Adding with one row checked closes the screen and posts event type 1.
        assertTrue(scan.isFinishing());
        assertTrue(events.contains(1));
        // Order matters here: the device saved at the start comes first, then only the checked
        // logger; the unchecked second one is not saved.
        assertEquals(List.of(saved.getAddress(), first.getAddress()), SimpleDB.getAllMacAddress());
        assertEquals("T1NEW0000000002", SimpleDB.getDevice(first.getAddress()).getSnNumber());

        // Restarting home must reload its list from SimpleDB, so the new logger shows beside the
        // saved one.
        home.restart().resume();
        idle(100);
        RecyclerView homeList = home.get().findViewById(R.id.fragment_home_deviceList);
        assertEquals(2, homeList.getAdapter().getItemCount());
        assertNotNull(row(homeList, "T1NEW0000000002"));
    }

    @Test
    public void nothingHeardOffersRescanAndAddingUncheckedSavesNothing() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        idle(100);
        RecyclerView list = scan.findViewById(R.id.scan_rv_device);
        // With nothing heard, the single item is the row offering a rescan.
        assertEquals(1, list.getAdapter().getItemCount());
        View rescan = list.getChildAt(0).findViewById(R.id.add_sensor_reScan_btn);
        assertNotNull(rescan);

        // with the scan stopped meanwhile, rescan starts it again
        SimpleBluetoothManager.getInstance().stopBLE();
        rescan.performClick();
        // Exactly one LE scan callback after the click: the rescan registered the scan again.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());

        LoggerStandIn logger = new LoggerStandIn("AA:00:00:00:00:04", "T1NEW0000000004", 40, 0);
        logger.advertise();
        idle(100);
        assertNotNull(row(list, "SN：T1NEW0000000004"));
        // Nothing is checked, so adding keeps the screen open, saves no device and posts no event
        // 1.
        scan.findViewById(R.id.scan_btn_add).performClick();
        assertFalse(scan.isFinishing());
        assertTrue(SimpleDB.getAllMacAddress().isEmpty());
        assertFalse(events.contains(1));
    }

    @Test
    public void aCheckStaysWithItsLoggerWhenRowsAreRecycled() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        // Thirty loggers, serials ending 10 to 39, make the list longer than the screen, so
        // scrolling reuses row views.
        for (int i = 10; i < 40; i++) {
            new LoggerStandIn("C4:7F:51:00:10:" + i, "T1NEW00000000" + i, 40, 0).advertise();
        }
        idle(100);
        RecyclerView list = scan.findViewById(R.id.scan_rv_device);
        // Checks the first row, the logger with suffix 10.
        list.getChildAt(0).findViewById(R.id.addDevice_item_layout).performClick();
        list.scrollToPosition(29);
        idle(100);
        // At position 29 the rows on screen are reused views; none may carry over the check made
        // on the first row.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((CheckBox) list.getChildAt(i).findViewById(R.id.addDevice_item_rb_check)).isChecked());
        }
        list.scrollToPosition(0);
        idle(100);
        // Back at the top the first logger is checked again, so the check is kept per logger and
        // rebound to whichever view shows it.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.addDevice_item_rb_check)).isChecked());
    }

    @Test
    public void linkUnlinkedLogger() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        LoggerStandIn logger = new LoggerStandIn("AA:00:00:00:00:05", PLACEHOLDER, 40, 0);
        Dialog dialog = scanCode(scan, logger);
        // Confirming with the serial field empty must keep the dialog open and never connect; the
        // 1000 ms gives any posted connect time to run before the count is read.
        dialog.findViewById(R.id.scan_code_tv_confirm).performClick();
        idle(1000);
        assertTrue(dialog.isShowing());
        assertEquals(0, logger.getConnectionCount());

        ((EditText) dialog.findViewById(R.id.scan_code_et_sn)).setText("T1A202400001234");
        // With a serial entered, confirming closes the dialog and shows the linking status at
        // once, before any time passes.
        dialog.findViewById(R.id.scan_code_tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        TextView status = scan.findViewById(R.id.scan_tv_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(scan.getString(R.string.scan_code_status_linking), status.getText().toString());

        idle(2000);
        // After 2000 ms the last two events are 2 then 3, the logger holds the new serial and the
        // status is hidden.
        assertEquals(List.of(2, 3), events.subList(events.size() - 2, events.size()));
        assertEquals("T1A202400001234", logger.getSerial());
        assertEquals(View.GONE, status.getVisibility());
        View linked = row(scan.findViewById(R.id.scan_rv_device), "SN：T1A202400001234");
        // The linked logger's row now shows the new serial and has a check box, so it can be added
        // like any other.
        assertNotNull(linked.findViewById(R.id.addDevice_item_rb_check));

        linked.findViewById(R.id.addDevice_item_layout).performClick();
        scan.findViewById(R.id.scan_btn_add).performClick();
        // Adding saves the device under the serial written during linking.
        assertEquals("T1A202400001234", SimpleDB.getDevice(logger.getAddress()).getSnNumber());
    }

    @Test
    public void aSerialReadBackAfterTheScanRestartComesWithTheNextAdvertisement() {
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        LoggerStandIn logger = new LoggerStandIn("AA:00:00:00:00:06", PLACEHOLDER, 40, 0);
        Dialog dialog = scanCode(scan, logger);
        ((EditText) dialog.findViewById(R.id.scan_code_et_sn)).setText("T1A202400005678");
        dialog.findViewById(R.id.scan_code_tv_confirm).performClick();
        // With the scan list emptied, the row for the new serial can only come back from a fresh
        // advertisement.
        SimpleBluetoothManager.scanDevice.clear(); // as the 60 s scan restart does
        idle(2000);
        // The status still hides once linking is over, even with the list emptied meanwhile.
        assertEquals(View.GONE, scan.findViewById(R.id.scan_tv_status).getVisibility());
        logger.advertise();
        idle(100);
        // The next advertisement brings the logger back under the serial read back from it.
        assertNotNull(row(scan.findViewById(R.id.scan_rv_device), "SN：T1A202400005678"));
    }

    /** The unlinked logger is heard and its row's scan-code button tapped: the serial dialog. */
    private static Dialog scanCode(ScanDeviceActivity scan, LoggerStandIn logger) {
        // The logger must be heard and listed before its row can be found and tapped.
        logger.advertise();
        idle(100);
        row(scan.findViewById(R.id.scan_rv_device), "SN：" + PLACEHOLDER).findViewById(R.id.add_sensor_rl_scan).performClick();
        // The serial dialog is the latest dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs each task that falls due, delayed
        // ones included.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The shown row with a view showing exactly this text, or null.
     */
    private static View row(RecyclerView list, String text) {
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewsWithText matches any text containing the given one regardless of case, so
            // views showing "SN：X" and "X" both match "X"; the exact comparison picks the row
            // whose view shows only this text, and earlier partial matches left in found can't
            // make it true.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (found.stream().anyMatch(v -> text.equals(((TextView) v).getText().toString()))) {
                return list.getChildAt(i);
            }
        }
        // Null when no row on screen has it; rows scrolled off screen aren't searched.
        return null;
    }
}
