package com.valbenia.ibst1.lib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.host.LoggerStandIn;
import com.valbenia.ibst1.view.history.HistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The link to a logger as the history screen drives it: connect, read the clock, read the count and the samples,
 * save the record (SimpleBluetoothManager over BluetoothLeClass, against the logger stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerLinkTest {

    private static final String ADDRESS = "C4:7C:8D:6A:12:34";
    private static final String SERIAL = "IBS000000004660";

    @Before
    public void setUp() {
        // The logger is saved before the screen opens.
        TestSupport.freshApp();
        DeviceBean device = new DeviceBean();
        device.setAddress(ADDRESS);
        device.setSnNumber(SERIAL);
        device.setInterval(1);
        device.setStatus(2);
        SimpleDB.saveDevice(ADDRESS, device);
    }

    @Test
    public void historyScreenReadsClockAndSamplesAndRecoversFromADroppedLink() {
        // 0x1234 = 4660 samples arrive as count "3412"; "FFFF" is -1 and "0A00" is 10 (the comments' examples)
        int[] samples = new int[4660];
        for (int i = 0; i < samples.length; i++) {
            // Spans -405 to 494, so both signs occur throughout the transfer.
            samples[i] = (i * 37) % 900 - 405;
        }
        // The first four samples are -1, 10 and the signed 16-bit extremes, -32768 and 32767.
        samples[0] = -1;
        samples[1] = 10;
        samples[2] = Short.MIN_VALUE;
        samples[3] = Short.MAX_VALUE;
        LoggerStandIn logger = new LoggerStandIn(ADDRESS, SERIAL, 253, 2, samples);
        HistoryActivity screen = openHistoryScreen(logger).get();

        // the transfer starts; the logger goes away after its first packet
        while (!logger.getWrites().contains("fff5:01")) {
            // Steps 10 ms at a time until the transfer request "fff5:01" has been written.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Progress after the first packet, checked before the link drops.
        TextView status = screen.findViewById(R.id.history_tv_status);
        assertTrue(status.getText().toString().endsWith("0.21%"));
        logger.dropLink();
        // clock "180C1F173B3B" = 2024-12-31 23:59:59: the screen reconnects at once and reads it again
        logger.setClock("20241231235959");
        // 20 s of looper time covers the reconnect and the whole second transfer.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);

        assertEquals(2, logger.getConnectionCount());
        // The second link repeats the same pair of writes from the start instead of resuming.
        assertEquals(Arrays.asList("fff5:02", "fff5:01", "fff5:02", "fff5:01"), logger.getWrites());
        assertEquals(1, SimpleDB.getAllHistoryTime().size());
        HistoryBean saved = SimpleDB.getHistory(SimpleDB.getAllHistoryTime().get(0));
        // Every sample is saved once and in order, with nothing from the dropped link doubled.
        assertEquals(toList(samples), saved.getHistoryList());
        // The begin time matches the clock set after the drop, so it comes from the read on the
        // second link.
        assertEquals(LocalDateTime.of(2024, 12, 31, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                saved.getBeginTime());
        assertEquals(SERIAL, saved.getSnNumber());
        assertEquals(ADDRESS, saved.getAddress());
        // done: the link is let go and the record is shown
        assertFalse(logger.isConnected());
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_history_summary).getVisibility());
    }

    @Test
    public void anEmptyLoggerStillCompletesTheTransfer() {
        LoggerStandIn logger = new LoggerStandIn(ADDRESS, SERIAL, 253, 3);
        HistoryActivity screen = openHistoryScreen(logger).get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // the screen has its answer: nothing saved, nothing charted, link let go, no request repeated
        assertEquals(View.GONE, screen.findViewById(R.id.history_tv_status).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_history_summary).getVisibility());
        assertTrue(SimpleDB.getAllHistoryTime().isEmpty());
        assertFalse(logger.isConnected());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, Collections.frequency(logger.getWrites(), "fff5:02"));
        assertFalse(logger.getWrites().contains("fff5:01"));
    }

    @Test
    public void leavingBeforeTheFirstSampleEndsTheTransfer() {
        LoggerStandIn logger = new LoggerStandIn(ADDRESS, SERIAL, 253, 2, 215, 216, 217);
        ActivityController<HistoryActivity> screen = openHistoryScreen(logger);
        while (!logger.getWrites().contains("fff5:01")) {
            // One task at a time, so the screen is left right after "fff5:01" and before any
            // sample arrives.
            shadowOf(getMainLooper()).runOneTask();
        }
        screen.pause().stop().destroy();
        // another screen links to the logger; no request of the left screen may start a transfer on it
        SimpleBluetoothManager.mBLE.connect(ADDRESS);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Only the other link's write follows the left screen's two, with no new "fff5:02" or
        // "fff5:01" pair.
        assertEquals(Arrays.asList("fff5:02", "fff5:01", "fff5:03"), logger.getWrites());
        assertTrue(SimpleDB.getAllHistoryTime().isEmpty());
    }

    // as the devices page does it: scanning has seen the logger, then its chart button opens the screen
    private static ActivityController<HistoryActivity> openHistoryScreen(LoggerStandIn logger) {
        SimpleBluetoothManager.getInstance().startBLE(MainApplication.getIntance());
        logger.advertise();
        Intent intent = new Intent(MainApplication.getIntance(), HistoryActivity.class).putExtra("macAddr", ADDRESS);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup();
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) {
            list.add(v);
        }
        return list;
    }
}
