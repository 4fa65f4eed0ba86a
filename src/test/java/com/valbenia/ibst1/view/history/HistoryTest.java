/*
 * Robolectric tests that drive the history screens and the chart widgets through their own views.
 * A reading list from record() is passed in the extras that fromFilesPage builds. HistoryActivity
 * then shows a range label, statistics and a trend chart for that list, and its logger button
 * starts HistoryLogActivity; logIntentFromHistory captures that intent so several log screens can
 * start from the same extras. assertShows recomputes average, max and min from the list, in
 * tenths, and compares them with the screen. The time zone is JVM-wide, so setUp switches it to
 * GMT+8 and saves the device with its limits, and tearDown restores the zone. The chart tests
 * render views into bitmaps and count pixels of the line colour.
 */
package com.valbenia.ibst1.view.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.host.LoggerStandIn;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.history.widget.HistoryTrendView;
import com.valbenia.ibst1.view.history.widget.ViewCalendar;
import com.valbenia.ibst1.view.history.widget.ViewHistoryCalendarSwitch;
import com.valbenia.ibst1.view.history.widget.ViewHistoryRangeSelection;
import com.valbenia.ibst1.view.history.widget.ViewTimeRangeSelection;
import com.valbenia.ibst1.view.home.HomeActivity;
import com.valbenia.inkbirdchart2019.ViewHistoryChart;
import com.valbenia.inkbirdchart2019.ViewHistoryChartGrid;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * History: a logger out of range, charting a saved record, its log with filters and remarks, and the 2019 chart
 * control. Saved records use fixed dates in GMT+8; a reading falls on each midnight.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HistoryTest {

    private static final String ADDR = "AA:BB:CC:DD:EE:01";
    private static final String SN = "SN0000000000001";
    /**
     * Midnight that starts the last saved day; the chart keys and reading timestamps below are
     * measured from it.
     */
    private static final long DAY12 = 1710172800000L;     // 2024-03-12 00:00 GMT+8
    private static final long BEGIN = 1710028800000L;     // 2024-03-10 08:00 GMT+8, a Sunday
    /**
     * One day at 5-minute steps is 288 readings, so 576 covers exactly 48 hours.
     */
    private static final int COUNT = 576;                 // two days of 5-minute readings
    /**
     * COUNT * 300000L is computed in long, so it cannot overflow: 576 × 300000 = 172,800,000 ms,
     * which is 48 h after BEGIN.
     */
    private static final long SAVED = BEGIN + COUNT * 300000L; // 2024-03-12 08:00

    /**
     * The default time zone is global to the JVM, so it is kept here for tearDown to restore for
     * later test classes.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        zone = TimeZone.getDefault();
        // Shanghai has no daylight saving and sits at GMT+8, so the fixed timestamps above fall on
        // the dates their comments give.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        DeviceBean device = new DeviceBean();
        device.setAddress(ADDR);
        device.setSnNumber(SN);
        device.setStatus(2);
        device.setInterval(5);
        // Limits are in tenths of a degree Celsius: 100 and 300 are the 10.0 and 30.0 °C limits
        // that the log colouring tests rely on.
        device.setLowTemp(100);
        device.setHighTemp(300);
        SimpleDB.saveDevice(ADDR, device);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    // ---- a logger out of range ----

    @Test
    public void aLoggerOutOfRangeIsNotFound() {
        // The LoggerStandIn is created before Home so that its connection count can be checked
        // after the screen has run.
        LoggerStandIn logger = new LoggerStandIn(ADDR, SN, 215, 2);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets Home run the work it posts at start before the history entry is tapped.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        home.findViewById(R.id.view_home_rl_history).performClick();
        // The intent Home tried to start is replayed through Robolectric to build the real
        // HistoryActivity.
        HistoryActivity away = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Runs main-looper tasks due within 2 s, so the status read below is the one shown after
        // that wait.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        TextView status = away.findViewById(R.id.history_tv_status);
        assertEquals(away.getString(R.string.device_settings_notfound_status), status.getText().toString());
        assertEquals(away.getResources().getColor(R.color.statusNotfound), ((ColorDrawable) status.getBackground()).getColor());
        // Zero connections shows the screen reported the logger without ever connecting to it.
        assertEquals(0, logger.getConnectionCount());
        // nothing to chart by day yet
        ((ViewTimeRangeSelection) away.findViewById(R.id.history_time_range)).btn_day.performClick();
        assertEquals(View.VISIBLE, away.findViewById(R.id.view_history_chart_nodata).getVisibility());
    }

    // ---- chart a saved record ----

    @Test
    public void chartsASavedRecordByDayWeekAndMonthAndMovesThroughTheRange() {
        ArrayList<Integer> list = record();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, fromFilesPage(list)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewHistoryCalendarSwitch range = history.findViewById(R.id.history_calende_switch);
        ViewTimeRangeSelection buttons = history.findViewById(R.id.history_time_range);

        assertEquals("* 576 samples saved", text(history.getWindow().getDecorView(), R.id.text_summary_1));
        assertEquals("* Last seen 2024-03-12 08:00:00", text(history.getWindow().getDecorView(), R.id.text_summary_2));
        // The day view opens on the day of SAVED. Reading 480 is BEGIN + 480 × 5 min = 40 h after
        // 03-10 08:00, which is 03-12 00:00, so that day holds readings 480 to 575.
        assertShows(history, "2024-03-12", list, 480, 576, "\u2103");
        // the trend chart's axis is in °C as the statistics are (7.0 .. 30.0 that day)
        List<Double> axis = ReflectionHelpers.getField(history.findViewById(R.id.history_historyChart), "yValue");
        assertTrue(axis.toString(), axis.get(0) <= 7.0 && axis.get(axis.size() - 1) >= 30.0);
        List<Long> drawn = ReflectionHelpers.getField(history.findViewById(R.id.history_historyChart), "keys");
        // Only the first two keys are checked: the day's first key is midnight itself, not 00:05.
        assertEquals(Arrays.asList(DAY12, DAY12 + 300000L), drawn.subList(0, 2)); // 00:00 is drawn on its own day
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_histogram).getVisibility());

        buttons.text_week.performClick();
        // The week label runs from a Sunday, 03-10, to 03-16, so all 576 readings fall in it.
        assertShows(history, "03-10 - 03-16", list, 0, COUNT, "\u2103");
        buttons.text_month.performClick();
        assertShows(history, "2024-03", list, 0, COUNT, "\u2103");
        // Stepping past March leaves no readings, so only the label and the no-data state are
        // checked.
        range.btn_arrow_right.performClick();
        assertEquals("2024-04", range.view_text_select.getText().toString());
        assertNoData(history);

        // Switching to day while April is shown, then stepping back, should land on 03-31; passing
        // from equal to to makes assertShows check the label only.
        buttons.btn_day.performClick();
        range.btn_arrow_left.performClick();
        assertShows(history, "2024-03-31", list, 0, 0, null);
        assertNoData(history);

        // Tapping the range label opens the calendar dialog; it is idled so the day grid can bind
        // before a day is searched.
        range.view_text_select.performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView days = calendar.findViewById(R.id.recyclerView);
        findText(days, "11").performClick();
        calendar.findViewById(R.id.button_confirm).performClick();
        assertFalse(calendar.isShowing());
        // 03-11 00:00 is BEGIN + 16 h = reading 192, and 03-12 00:00 is reading 480, so the day
        // covers readings [192, 480).
        assertShows(history, "2024-03-11", list, 192, 480, "\u2103");

        // a freezer record: every reading below zero
        ArrayList<Integer> frozen = new ArrayList<>(Collections.nCopies(COUNT, -221));
        frozen.set(500, -198);
        HistoryActivity freezer = Robolectric.buildActivity(HistoryActivity.class, fromFilesPage(frozen)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertShows(freezer, "2024-03-12", frozen, 480, COUNT, "\u2103");
        axis = ReflectionHelpers.getField(freezer.findViewById(R.id.history_historyChart), "yValue");
        // With every value below zero, the axis must still reach −22.1 but need not stretch up to
        // 0.
        assertTrue(axis.toString(), axis.get(0) <= -22.1 && axis.get(axis.size() - 1) < 0);
    }

    @Test
    public void theCalendarMovesFromThe31stToAShorterMonth() {
        ViewCalendar calendar = new ViewCalendar(RuntimeEnvironment.getApplication(), null);
        // Starting on the 31st means stepping back to a month without a 31st.
        calendar.setOrResetCalendarView(DAY12 + 19 * 86400000L); // 2024-03-31
        calendar.findViewById(R.id.view_touch_month_prev).performClick();
        assertEquals("February", text(calendar, R.id.text_month_current));
        RecyclerView days = calendar.findViewById(R.id.recyclerView);
        // 2024 is a leap year, so February has 29 day cells, plus four leading blank cells.
        assertEquals(4 + 29, days.getAdapter().getItemCount()); // four blanks: 2024-02-01 is a Thursday
    }

    @Test
    public void theDayArrowsStepOverDaylightSavingChanges() {
        // New York observes daylight saving; tearDown restores the zone changed here.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        ViewHistoryCalendarSwitch range = new ViewHistoryCalendarSwitch(RuntimeEnvironment.getApplication(), null);
        // On a 25-hour day, midnight + 24 h is still 11-03 (23:00), so the next range must come
        // out as 11-04.
        range.setCurrentDate(new Date(1730606400000L)); // 2024-11-03 00:00, a 25-hour day
        range.setCurrentDate(range.getNextDatelineRange().dateBegin);
        range.setTextByDatelineRangeType();
        assertEquals("2024-11-04", range.view_text_select.getText().toString());
        // 03-10 had 23 hours, so 03-11 00:00 − 24 h is 03-09 23:00; the previous range must still
        // be 03-10.
        range.setCurrentDate(new Date(1710129600000L)); // 2024-03-11 00:00, after a 23-hour day
        range.setCurrentDate(range.getPrevDatelineRange().dateBegin);
        range.setTextByDatelineRangeType();
        assertEquals("2024-03-10", range.view_text_select.getText().toString());
    }

    @Test
    public void statisticsAndLogFollowTheChosenUnitWhileLimitsStayInCelsius() {
        // The unit is saved before the screen is built, so the screen starts in Fahrenheit.
        MainApplication.getIntance().saveTempUnit("F");
        ArrayList<Integer> list = record();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, fromFilesPage(list)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup stats = history.findViewById(R.id.history_statistic);
        // 30.0 °C and 7.0 °C
        assertEquals("86.0", text(stats.findViewById(R.id.ItemCenter), R.id.text_value));
        assertEquals("44.6", text(stats.findViewById(R.id.ItemRight), R.id.text_value));
        assertEquals("\u2109", text(stats.findViewById(R.id.ItemCenter), R.id.text_unit));
        List<Double> axis = ReflectionHelpers.getField(history.findViewById(R.id.history_historyChart), "yValue");
        assertTrue(axis.toString(), axis.get(0) <= 44.6 && axis.get(axis.size() - 1) >= 86.0);

        history.findViewById(R.id.history_iv_logger).performClick();
        HistoryLogActivity log = Robolectric.buildActivity(HistoryLogActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        RecyclerView rows = laidOut(log, R.id.history_logger_list);
        // 10.0 °C is 50.0 °F, and it counts as exceeding because a reading equal to a limit is not
        // inside it.
        View first = rows.findViewHolderForAdapterPosition(0).itemView; // 10.0 °C, at the low limit
        assertEquals("50.0", text(first, R.id.history_logger_tv_temp));
        assertEquals("\u2109", text(first, R.id.history_logger_tv_temp_unit));
        assertEquals(log.getResources().getColor(R.color.statusError),
                ((TextView) first.findViewById(R.id.history_logger_tv_temp)).getCurrentTextColor());
        // Row 2 is reading 482, 10.1 °C, strictly inside 10.0 to 30.0, so it keeps the normal
        // colour.
        View third = rows.findViewHolderForAdapterPosition(2).itemView; // 10.1 °C
        assertEquals(log.getResources().getColor(R.color.color_000000),
                ((TextView) third.findViewById(R.id.history_logger_tv_temp)).getCurrentTextColor());
    }

    // ---- the log ----

    @Test
    public void logListsTheDayFiltersByTheLimitsAndKeepsRemarks() {
        ArrayList<Integer> list = record();
        Intent toLog = logIntentFromHistory(list);
        HistoryLogActivity log = Robolectric.buildActivity(HistoryLogActivity.class, toLog).setup().get();
        RecyclerView rows = laidOut(log, R.id.history_logger_list);
        ViewHistoryRangeSelection filters = log.findViewById(R.id.history_logger_range_selection);

        // Counts readings strictly between the limits over 03-12, for the saved limits and for the
        // tighter ones set later; this is the rule the normal filter must match.
        int normal = 0;
        int tight = 0;
        for (int i = 480; i < COUNT; i++) {
            normal += list.get(i) > 100 && list.get(i) < 300 ? 1 : 0;
            tight += list.get(i) > 101 && list.get(i) < 299 ? 1 : 0;
        }
        // 03-12 holds readings only from 00:00 to 07:55, which is 96 rows, not 288.
        assertEquals(96, rows.getAdapter().getItemCount());
        View first = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("00:00", text(first, R.id.history_logger_tv_time));
        assertEquals("10.0", text(first, R.id.history_logger_tv_temp));
        assertEquals("\u2103", text(first, R.id.history_logger_tv_temp_unit));
        filters.btn_normal.performClick();
        assertEquals(normal, rows.getAdapter().getItemCount());
        filters.btn_exceed.performClick();
        // The exceed filter must be the exact complement of normal within the day.
        assertEquals(96 - normal, rows.getAdapter().getItemCount());
        // The filtered list is laid out again so that view holders exist for its new rows.
        rows = laidOut(log, R.id.history_logger_list);
        // Exceeding readings are 00:00 (10.0), 00:05 (30.0) and then 00:20: reading 484 is 200 +
        // 130·sin 245° ≈ 82, below 100, while 00:10 and 00:15 are 10.1 and 29.9.
        assertEquals("00:20", text(rows.findViewHolderForAdapterPosition(2).itemView, R.id.history_logger_tv_time));

        // a remark typed on the third exceeding reading (00:20) is kept for that reading, wherever it is listed
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_logger_iv_edit).performClick();
        Dialog remark = ShadowDialog.getLatestDialog();
        ((EditText) remark.findViewById(R.id.et_remarks)).setText("door open");
        remark.findViewById(R.id.tv_remarks_confirm).performClick();
        assertFalse(remark.isShowing());
        Map<String, String> saved = SimpleDB.getDeviceHistoryMarkData(ADDR);
        // Remarks are keyed by the reading's time in seconds as a string: BEGIN/1000 + 484 × 300
        // is 03-12 00:20. The map must hold only that entry.
        assertEquals(Collections.singletonMap(String.valueOf(BEGIN / 1000 + 484 * 300), "door open"), saved);

        log.findViewById(R.id.history_logger_iv_export).performClick();
        Intent export = shadowOf(log).getNextStartedActivity();
        assertEquals(HistoryExportActivity.class.getName(), export.getComponent().getClassName());
        assertEquals(ADDR, export.getStringExtra("macAddr"));
        // Export carries the whole record (its begin time and all 576 readings), not just the
        // listed day.
        assertEquals(BEGIN, export.getLongExtra("beginTime", 0));
        assertEquals(list, export.getIntegerArrayListExtra("historyList"));

        // A new log screen from the same intent is unfiltered, so the 00:20 reading is row 4; row
        // 0 has no remark and shows empty text.
        HistoryLogActivity later = Robolectric.buildActivity(HistoryLogActivity.class, toLog).setup().get();
        rows = laidOut(later, R.id.history_logger_list);
        rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.history_logger_iv_edit).performClick();
        assertEquals("door open", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_remarks)).getText().toString());
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.history_logger_iv_edit).performClick();
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_remarks)).getText().toString());

        // the day before ends at 23:55: the 00:00 reading is listed on its own day only
        ((ViewHistoryCalendarSwitch) later.findViewById(R.id.history_logger_calendar_switch)).btn_arrow_left.performClick();
        // 03-11 lists readings 192 to 479, 00:00 to 23:55, which is 288 rows: the following
        // midnight is not repeated there.
        assertEquals(288, laidOut(later, R.id.history_logger_list).getAdapter().getItemCount());

        // readings at limits that a float holds inexactly (10.1, 29.9) exceed them too
        DeviceBean device = SimpleDB.getDevice(ADDR);
        device.setLowTemp(101);
        device.setHighTemp(299);
        SimpleDB.saveDevice(ADDR, device);
        HistoryLogActivity limits = Robolectric.buildActivity(HistoryLogActivity.class, toLog).setup().get();
        rows = laidOut(limits, R.id.history_logger_list);
        // Row 2 is the 10.1 reading, now equal to the low limit, so it shows the error colour.
        assertEquals(limits.getResources().getColor(R.color.statusError),
                ((TextView) rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.history_logger_tv_temp)).getCurrentTextColor());
        ((ViewHistoryRangeSelection) limits.findViewById(R.id.history_logger_range_selection)).btn_normal.performClick();
        assertEquals(tight, rows.getAdapter().getItemCount());
    }

    @Test
    public void rangeSelectorsNeverLaidOutLeaveNothingOnTheMainLooper() {
        new ViewHistoryRangeSelection(RuntimeEnvironment.getApplication(), null);
        new ViewTimeRangeSelection(RuntimeEnvironment.getApplication(), null);
        // Neither selector is attached or laid out. After idling, a next scheduled time of zero
        // means nothing is still queued on the main looper.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    // ---- the 2019 chart control ----

    @Test
    public void chart2019DrawsALineOfReadings() {
        ViewHistoryChart chart = new ViewHistoryChart(RuntimeEnvironment.getApplication(), null);
        // The chart is reset for a day range ending at SAVED before any line is drawn.
        chart.setOrResetWithInitData(ViewHistoryChart.DATELINE_RANGE_TYPE_DAY, new Date(SAVED), 7, 0, 0, false, "\u2103", true);
        chart.drawLine(morningOfReadings(), "temp", Color.RED);

        int width = 1080;
        // Width is exact, 1080 px, and height is capped at 800 so the chart chooses its own
        // height.
        chart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        chart.layout(0, 0, width, chart.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, chart.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Only pixels exactly equal to red are counted, so anti-aliased edges add nothing; more
        // than 100 shows a line was drawn.
        int red = pixels(bitmap, Color.RED);
        assertTrue("line pixels: " + red, red > 100);
        ViewGroup labels = chart.findViewById(R.id.inkbirdchart2019_layout_label_y);
        // The y labels run from the top, 50 at child 0 down to 15 at child 7.
        assertEquals("50", ((TextView) labels.getChildAt(0)).getText().toString());
        assertEquals("15", ((TextView) labels.getChildAt(7)).getText().toString());
    }

    @Test
    public void chart2019SplitLinesKeepTheirFirstReadingAndALabelAtTheTopOpensBelowIt() {
        // Form 4 and form 5 use the four- and five-argument drawLine overloads, and both must
        // place the label the same way.
        for (int form = 4; form <= 5; form++) {
            ViewHistoryChart chart = new ViewHistoryChart(RuntimeEnvironment.getApplication(), null);
            chart.setOrResetWithInitData(ViewHistoryChart.DATELINE_RANGE_TYPE_DAY, new Date(SAVED), 7, 0, 0, false, "\u2103", true);
            Map<String, Object> line = readings(49f, 20f); // 15..50: 49 at y 56 of 600, label 132 px tall
            if (form == 4) {
                chart.drawLine(line, "temp", Color.RED, 600);
            } else {
                chart.drawLine(line, "temp", Color.RED, 600, false);
            }
            // x 0 is the first reading, 00:00.
            View label = tap(chart, 0, 56);
            assertEquals("49.00", text(label, R.id.inkbirdchart2019_text_value));
            // The label's top margin equals the point's y, so it opens downward from the point
            // instead of above it.
            assertEquals(56, ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin);
            assertEquals(View.VISIBLE, label.findViewById(R.id.inkbirdchart2019_view_bg_right_bottom).getVisibility());
        }
    }

    @Test
    public void chart2019GridDrawsTheColumnsAsked() {
        ViewHistoryChartGrid grid = new ViewHistoryChartGrid(RuntimeEnvironment.getApplication(), null);
        // The grid is asked for 200 columns and laid out 1000 px wide without a measure pass.
        grid.initGrid(7, 200);
        grid.layout(0, 0, 1000, 300);
        Bitmap bitmap = Bitmap.createBitmap(1000, 300, Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        // Masking with 0xffffff ignores alpha; the last column must land on the final pixel
        // column, x 999.
        assertEquals(0xcfcfcf, bitmap.getPixel(999, 0) & 0xffffff); // the 200th line, at the right edge
    }

    @Test
    public void chart2019ListensForScrollsOnlyWhileOnScreen() {
        ViewHistoryChart chart = new ViewHistoryChart(RuntimeEnvironment.getApplication(), null);
        ViewGroup screen = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        screen.addView(chart);
        // Registration follows the window: attaching registers the chart, detaching unregisters
        // it, and attaching again must register it again.
        assertTrue(EventBus.getDefault().isRegistered(chart));
        screen.removeView(chart);
        assertFalse(EventBus.getDefault().isRegistered(chart));
        screen.addView(chart);
        assertTrue(EventBus.getDefault().isRegistered(chart));
    }

    // ---- the trend chart made in code ----

    @Test
    public void aTrendChartMadeInCodeDrawsReadingsGivenAfterItsLayout() {
        HistoryTrendView chart = new HistoryTrendView(RuntimeEnvironment.getApplication());
        // measure(0, 0) is UNSPECIFIED in both directions, so the chart takes its own size; it is
        // laid out once before it has any data.
        chart.measure(0, 0);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        chart.setValue("\u2103", HistoryTrendView.DATELINE_RANGE_TYPE_DAY, DAY12, morningOfReadings(), 5);
        // Measuring and laying out again after setValue shows the readings given after the first
        // layout get drawn.
        chart.measure(0, 0); // the parent's next layout pass
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Pixels of the line colour are counted exactly, as in the 2019 chart test.
        int line = pixels(bitmap, Color.parseColor("#2EE0E2"));
        assertTrue("line pixels: " + line, line > 100);
    }

    // ---- helpers ----

    /** 03-12 00:00 to 07:55 every 5 minutes, 20.0 .. 31.0 °C, as the charts take them. */
    private static Map<String, Object> morningOfReadings() {
        float[] values = new float[96];
        for (int i = 0; i < values.length; i++) {
            // i % 12 repeats 20 to 31 every hour, so the largest value is 31.
            values[i] = 20f + (i % 12);
        }
        Map<String, Object> line = readings(values);
        // This replaces the max of 49 that readings() sets, so the chart scales to 31.
        line.put("max", 31f);
        return line;
    }

    private static int pixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Counts exact ARGB matches only.
                count += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return count;
    }

    /** A 2019 chart line of `values` 5 minutes apart from midnight of 03-12, min 20 and max 49. */
    private static Map<String, Object> readings(float... values) {
        ArrayList<Map<String, Object>> points = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            Map<String, Object> point = new HashMap<>();
            // The chart takes times in seconds: 300 s per step from 03-12 midnight.
            point.put("dateline", DAY12 / 1000 + i * 300L);
            point.put("value", values[i]);
            points.add(point);
        }
        Map<String, Object> line = new HashMap<>();
        // min and max are set here whatever the values are; callers override them when their
        // values differ.
        line.put("min", 20f);
        line.put("max", 49f);
        line.put("list", points);
        return line;
    }

    /** Lays the chart out 1080 px wide, lifts a finger at (x, y) of its drawing area and returns the label. */
    private static View tap(ViewHistoryChart chart, float x, float y) {
        // Lays the chart out as in chart2019DrawsALineOfReadings so the tap coordinates match the
        // drawn points.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        chart.layout(0, 0, 1080, chart.getMeasuredHeight());
        // Only an ACTION_UP is sent, with no down first, and at time 0; it goes straight to the
        // touch view.
        chart.findViewById(R.id.inkbirdchart2019_view_chart_touch).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return chart.findViewById(R.id.inkbirdchart2019_view_float_label);
    }

    /** 2024-03-10 08:00 to 03-12 07:55 every 5 minutes, 7.0 .. 33.0 °C; 03-12 starts 10.0, 30.0, 10.1, 29.9. */
    private static ArrayList<Integer> record() {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            // One sine period is 288 readings, one day; 200 ± 130 gives 70 to 330 tenths, which is
            // 7.0 to 33.0 °C.
            list.add((int) Math.round(200 + 130 * Math.sin(i * 2 * Math.PI / 288)));
        }
        // Readings 480 to 483 are 03-12 00:00 to 00:15, set at and just inside the device limits
        // for the filter and colour checks.
        list.set(480, 100);
        list.set(481, 300);
        list.set(482, 101);
        list.set(483, 299);
        return list;
    }

    /** The extras the files page (ExportFilesFragment.itemClick) passes. */
    private static Intent fromFilesPage(ArrayList<Integer> list) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class);
        intent.putExtra("macAddr", ADDR);
        // time is the record's end, SAVED; beginTime is its first reading.
        intent.putExtra("time", SAVED);
        intent.putExtra("beginTime", BEGIN);
        intent.putIntegerArrayListExtra("historyList", list);
        return intent;
    }

    private Intent logIntentFromHistory(ArrayList<Integer> list) {
        // Builds a history screen and captures the intent its logger button starts, so each log
        // screen gets exactly those extras.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, fromFilesPage(list)).setup().get();
        history.findViewById(R.id.history_iv_logger).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryLogActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Range label, average/max/min of readings [from, to) of `list`, and the chart shown (or not when empty). */
    private static void assertShows(Activity history, String label, List<Integer> list, int from, int to, String unit) {
        ViewHistoryCalendarSwitch range = history.findViewById(R.id.history_calende_switch);
        assertEquals(label, range.view_text_select.getText().toString());
        // An empty range has no statistics, so only the label is checked.
        if (to == from) {
            return;
        }
        double sum = 0;
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        for (int i = from; i < to; i++) {
            sum += list.get(i);
            max = Math.max(max, list.get(i));
            min = Math.min(min, list.get(i));
        }
        ViewGroup stats = history.findViewById(R.id.history_statistic);
        // Values are in tenths, so the average is divided by 10. For 03-12 with readings [480,
        // 576), sum / 96 / 10 is formatted with one decimal in English so that the separator is a
        // dot.
        assertEquals(String.format(Locale.ENGLISH, "%.1f", sum / (to - from) / 10), text(stats.findViewById(R.id.ItemLeft), R.id.text_value));
        assertEquals(String.format(Locale.ENGLISH, "%.1f", max / 10.0), text(stats.findViewById(R.id.ItemCenter), R.id.text_value));
        assertEquals(String.format(Locale.ENGLISH, "%.1f", min / 10.0), text(stats.findViewById(R.id.ItemRight), R.id.text_value));
        // unit may be null only for an empty range, which returned earlier.
        assertEquals(unit, text(stats.findViewById(R.id.ItemLeft), R.id.text_unit));
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_historyChart).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.view_history_chart_nodata).getVisibility());
    }

    private static void assertNoData(Activity history) {
        assertEquals(View.VISIBLE, history.findViewById(R.id.view_history_chart_nodata).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.history_historyChart).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.history_histogram).getVisibility());
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        // Idles first so adapter changes posted on the main looper are applied before layout.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = activity.findViewById(id);
        // An exact 1080 × 1600 layout binds enough rows for findViewHolderForAdapterPosition,
        // which returns null for rows that were not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    private static View findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView day = child.findViewById(R.id.textView);
            // A cell matches only when its day text is visible, so hidden cells in the month grid
            // never match.
            if (day != null && day.getVisibility() == View.VISIBLE && text.contentEquals(day.getText())) {
                return child;
            }
        }
        throw new AssertionError("no day " + text);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
