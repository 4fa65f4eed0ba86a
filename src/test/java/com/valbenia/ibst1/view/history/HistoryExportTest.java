/*
 * Tests exporting a logger's record: HistoryExportActivity asks for storage, starts
 * HistoryPdfActivity for a result, shares the returned PDF through a chooser and deletes the file
 * once the chooser returns. setUp saves one DeviceBean and sets the default time zone to UTC,
 * which tearDown puts back, so shown dates and times don't depend on the machine. openExport hands
 * the readings and time range to the export screen as intent extras; the PDF screen's views are
 * read with tableCell and assertTexts after it has run, and buildPdf waits on the thread that
 * writes the file. Readings are tenths of a degree Celsius: 50 is 5.0 °C, and the limits 20 and 80
 * are 2.0 and 8.0 °C.
 */
package com.valbenia.ibst1.view.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.history.widget.PdfChartView;
import com.valbenia.ibst1.view.history.widget.ViewHistoryCalendarSwitch;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Export of a record: the export screen, the storage permission, the PDF built by HistoryPdfActivity, the share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HistoryExportTest {

    /**
     * MAC is the key the device is saved under; SERIAL names the PDF file.
     */
    private static final String MAC = "C4:7C:8D:6A:11:02";
    private static final String SERIAL = "TS1000123456";
    /**
     * Epoch milliseconds at which each record in these tests begins; with the zone set to UTC it
     * shows as 08:00.
     */
    private static final long MARCH_5_2024_0800_UTC = 1709625600000L;
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The default time zone before the test, restored in tearDown so the UTC setting doesn't leak
     * into other tests.
     */
    private TimeZone zone;
    private DeviceBean device;

    @Before
    public void setUp() {
        TestSupport.freshApp();
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        device = new DeviceBean();
        device.setAddress(MAC);
        device.setSnNumber(SERIAL);
        device.setInterval(5);
        device.setLowTemp(20);
        device.setHighTemp(80);
        // Stored encoded; the PDF must show it decoded, as the summary test checks.
        device.setCompanyName(SimpleTools.encode("Valbenia Cold Chain"));
        SimpleDB.saveDevice(MAC, device);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void exportAsksForStorageBuildsThePdfSharesItAndDeletesIt() throws Exception {
        // 961 readings every 5 minutes, swinging from 0.5 to 9.5 °C across both limits: two table pages.
        ArrayList<Integer> readings = new ArrayList<>();
        for (int i = 0; i < 961; i++) {
            // 50 ± 45 gives values from 5 to 95, crossing both 20 and 80; one full swing is 2π ×
            // 120, about 754 readings.
            readings.add((int) Math.round(50 + 45 * Math.sin(i / 120.0)));
        }
        HistoryExportActivity export = openExport(readings);
        // 961 readings × 5 min = 4805 min, just over 80 h, so the end date falls three days after
        // the start.
        assertEquals("2024-03-05", dateShown(export, R.id.history_export_calendar_switch_from));
        assertEquals("2024-03-08", dateShown(export, R.id.history_export_calendar_switch_to));

        export.findViewById(R.id.history_export_csv).performClick();
        // The export must request storage first; allowing it lets the build go on.
        answerStorage(export, true);
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        // The PDF is built by a separate screen started for a result, and nothing else is started
        // alongside it.
        IntentForResult build = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(HistoryPdfActivity.class.getName(), build.intent.getComponent().getClassName());
        assertNull(shadowOf(export).getNextStartedActivityForResult());
        HistoryPdfActivity pdfScreen = buildPdf(build.intent);
        Intent built = shadowOf(pdfScreen).getResultIntent();
        // The first reading on the second table page is number 961, so the first page holds 960.
        assertEquals("961", tableCell(pdfScreen, R.id.rv_pdf_list2, R.id.tv_pdf_list_sn));
        // Reading 961 comes 960 intervals of 5 min, 4800 min, after the start.
        assertEquals("16:00:00", tableCell(pdfScreen, R.id.rv_pdf_list2, R.id.tv_pdf_list_time)); // 80 h after 08:00

        File pdf = new File(Environment.getExternalStorageDirectory(), SERIAL + ".pdf");
        assertEquals(pdf.getPath(), built.getStringExtra("filePathPdf"));
        try (PDDocument document = PDDocument.load(pdf)) {
            // The two table pages plus one more.
            assertEquals(3, document.getNumberOfPages());
        }

        // Registers an app taking ACTION_SEND for any type before the result arrives, so the share
        // chooser has a target.
        addShareTarget();
        shadowOf(export).receiveResult(build.intent, Activity.RESULT_OK, built);
        // The build's OK result closes the saving dialog and starts a chooser wrapping an
        // ACTION_SEND.
        assertFalse(saving.isShowing());
        IntentForResult chooser = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.valbenia.ibst1.fileprovider/external_root/" + SERIAL + ".pdf",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        assertTrue(pdf.exists());
        shadowOf(export).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The file stays while the chooser is open and is deleted when it returns.
        assertFalse(pdf.exists());
    }

    @Test
    public void aPdfChartMadeInCodeDrawsItsLimits() {
        PdfChartView chart = new PdfChartView(RuntimeEnvironment.getApplication());
        // 100 readings of 5.0 °C over 99 steps of 300000 ms (5 min), with limits 55 and 45, so
        // every reading lies between the two limits.
        chart.setValue(MARCH_5_2024_0800_UTC, MARCH_5_2024_0800_UTC + 99 * 300000L, 5, Collections.nCopies(100, 50), "\u2103", 55, 45);
        // measure(0, 0) passes UNSPECIFIED both ways, so the chart picks its own size.
        chart.measure(0, 0);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int high = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Counts pixels of exactly the high-limit colour; a count above half the width
                // means that line runs across at least half the chart.
                high += bitmap.getPixel(x, y) == 0xfff44336 ? 1 : 0;
            }
        }
        assertTrue("high limit pixels: " + high, high > bitmap.getWidth() / 2);
    }

    @Test
    public void summaryCountsAlarmsAgainstTheCelsiusLimitsAndShowsTheChosenUnitAndBackingOutSharesNothing() {
        // Storage was allowed before; readings equal to a limit count as alarms; interval 0 counts as 1 minute;
        // a device saved from a scan has no product name or origin yet; the MKT is worked out in °C (5.75).
        MainApplication.getIntance().saveTempUnit("F");
        // Saving "F" makes the PDF show ℉ while alarms are still counted against the Celsius
        // limits.
        device.setInterval(0);
        device.setDelay(10);
        device.setTimeZone(-5);
        device.setRecodeMode(true);
        device.setReadStop(false);
        SimpleDB.saveDevice(MAC, device);
        // Storage is granted before the click, so no permission screen comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // In °C: 2.0, 5.0, 8.0, 9.5, 1.0. Over 8.0 are 8.0 and 9.5, the first being reading 3;
        // under 2.0 are 2.0 and 1.0, the first being reading 1. Max 9.5 °C is 49.1 ℉, min 1.0 °C
        // is 33.8 ℉, mean 25.5 / 5 = 5.1 °C is 41.2 ℉.
        HistoryExportActivity export = openExport(new ArrayList<>(Arrays.asList(20, 50, 80, 95, 10)));
        // 5 readings × 5 min end within the same day, so the to date equals the start date.
        assertEquals("2024-03-05", dateShown(export, R.id.history_export_calendar_switch_to));
        export.findViewById(R.id.history_export_csv).performClick();
        Intent build = shadowOf(export).getNextStartedActivityForResult().intent;
        HistoryPdfActivity pdf = Robolectric.buildActivity(HistoryPdfActivity.class, build).setup().get();

        assertTexts(pdf, new int[]{R.id.tv_pdf_product_company, R.id.tv_pdf_product_name, R.id.tv_pdf_have_alarm,
                        R.id.tv_pdf_over_alarm, R.id.tv_pdf_over_total, R.id.tv_pdf_over_first,
                        R.id.tv_pdf_under_alarm, R.id.tv_pdf_under_total, R.id.tv_pdf_under_first},
                "Valbenia Cold Chain", "", "ALARM", "Over 46.4℉", "2", "3", "Under 35.6℉", "2", "1");
        assertTexts(pdf, new int[]{R.id.tv_pdf_serial_number, R.id.tv_pdf_delay_time, R.id.tv_pdf_log_interval,
                        R.id.tv_pdf_alarm_limits, R.id.tv_pdf_ble_mac, R.id.tv_pdf_time_zone, R.id.tv_pdf_storage_mode,
                        R.id.tv_pdf_read_stop},
                SERIAL, "10min", "0min", "35.6℉-46.4℉", MAC, "GMT-5:00", "Circular Record", "No");
        // The end time is 4 steps of 1 minute after the start, since interval 0 counts as 1
        // minute, while the shown log interval stays "0min".
        assertTexts(pdf, new int[]{R.id.tv_pdf_max_temp, R.id.tv_pdf_ave_temp, R.id.tv_pdf_min_temp, R.id.tv_pdf_mkt,
                        R.id.tv_pdf_start_time, R.id.tv_pdf_end_time, R.id.tv_pdf_data_points},
                "49.1℉", "41.2℉", "33.8℉", "42.4℉", "2024/03/05 08:00:00", "2024/03/05 08:04:00", "5");
        View column = ((RecyclerView) pdf.findViewById(R.id.rv_pdf_list1)).getChildAt(0);
        assertEquals("℉", ((TextView) column.findViewById(R.id.tv_pdf_list_temp)).getText().toString());
        // The first table cell is the 2.0 °C reading converted: 2.0 × 9 / 5 + 32 = 35.6.
        assertEquals("35.6", tableCell(pdf, R.id.rv_pdf_list1, R.id.tv_pdf_list_temp));

        // A cancelled build closes the saving dialog and starts nothing, so nothing is shared.
        shadowOf(export).receiveResult(build, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(export).getNextStartedActivityForResult());
    }

    @Test
    public void deniedStorageBuildsNothingAndTheNextExportAsksAgain() {
        HistoryExportActivity export = openExport(new ArrayList<>(Arrays.asList(40, 50)));
        export.findViewById(R.id.history_export_csv).performClick();
        // A denial starts no build, and the saving dialog never appears.
        answerStorage(export, false);
        assertNull(shadowOf(export).getNextStartedActivityForResult());
        assertNull(ShadowDialog.getLatestDialog());

        export.findViewById(R.id.history_export_csv).performClick();
        // A denial isn't remembered: the next click asks again.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(export).getNextStartedActivityForResult().intent.getAction());
    }

    private HistoryExportActivity openExport(ArrayList<Integer> readings) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryExportActivity.class);
        intent.putExtra("macAddr", MAC);
        // The end time is the start plus one 5-minute interval per reading, whatever interval the
        // device has saved.
        intent.putExtra("time", MARCH_5_2024_0800_UTC + readings.size() * 5 * 60 * 1000L);
        intent.putExtra("beginTime", MARCH_5_2024_0800_UTC);
        intent.putIntegerArrayListExtra("historyList", readings);
        return Robolectric.buildActivity(HistoryExportActivity.class, intent).setup().get();
    }

    /** The system's permission screen is up, asking for storage only (nothing else started); the user answers. */
    private static void answerStorage(Activity activity, boolean allow) {
        // Robolectric records a permission request as an activity started for a result with
        // ACTION_REQUEST_PERMISSIONS.
        IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        if (allow) {
            // Granted in the package manager before the result arrives, so a later permission
            // check agrees with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // The result carries the permission names and grant results under the extras the
        // platform's permission request uses.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, answer);
    }

    private static String dateShown(Activity activity, int id) {
        // view_text_select is the text view holding the date the switch shows.
        return ((ViewHistoryCalendarSwitch) activity.findViewById(id)).view_text_select.getText().toString();
    }

    /** Runs the PDF screen as the phone does: laid out, then given window focus; it writes the file on a thread. */
    private static HistoryPdfActivity buildPdf(Intent intent) throws InterruptedException {
        // Threads alive before the screen starts; a new one named Thread-N afterwards is taken as
        // the writer.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<HistoryPdfActivity> controller = Robolectric.buildActivity(HistoryPdfActivity.class, intent);
        // focus lost and back (finish(), a dialog) starts no second writer
        controller.setup().windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true);
        List<Thread> writers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                writers.add(thread);
            }
        }
        // Exactly one writer, even though the window gained focus twice.
        assertEquals(1, writers.size());
        // Waits up to 120 s for the writer; the screen must then have finished with RESULT_OK.
        writers.get(0).join(120_000);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return controller.get();
    }

    /** The phone has an app that takes shared files. */
    private static void addShareTarget() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
    }

    /** A cell of the first reading on a table page. */
    private static String tableCell(Activity pdf, int page, int cell) {
        View column = ((RecyclerView) pdf.findViewById(page)).getChildAt(0);
        // The page's first column, then the first row of the readings list nested inside it.
        View row = ((RecyclerView) column.findViewById(R.id.rv_temp_list)).getChildAt(0);
        return ((TextView) row.findViewById(cell)).getText().toString();
    }

    private static void assertTexts(Activity activity, int[] ids, String... expected) {
        // ids and expected are paired by position; any expected value past ids.length is not
        // checked.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
    }
}
