/*
 * Builds a multi-page temperature report for one logging device and writes it as a PDF named after
 * the device's serial number. initParms takes the MAC address, the readings in tenths of a degree
 * Celsius and the start time. doBusiness then loads the device record, counts alarm readings,
 * accumulates the mean kinetic temperature through calMkt, converts the readings to Fahrenheit if
 * that unit is set, and fills the summary views, the chart and five tables. Each table page is a
 * grid of six columns of up to 160 readings, sliced by getPageList and then by TempListAdapter
 * into TempAdapter rows. When the window first gains focus, a background thread draws the page
 * layouts onto PdfDocument pages, saves the file and finishes with its path as the result.
 */
package com.valbenia.ibst1.view.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.PdfBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.history.widget.PdfChartView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HistoryPdfActivity extends BaseActivity {

    /**
     * Readings in tenths of a degree Celsius as passed in; doBusiness overwrites them in place
     * with tenths of a degree Fahrenheit when that unit is chosen, so everything read after that
     * point sees the display unit.
     */
    private ArrayList<Integer> list;
    /**
     * Epoch milliseconds of the first reading; each later reading is placed one logging interval
     * after the one before it.
     */
    private long beginTime;
    private String address;
    private String unit;
    private DeviceBean deviceBean;

    /**
     * Layouts drawn one by one onto PDF pages; page 1 is always drawn, and page k + 1 only when
     * table k has rows.
     */
    private LinearLayout pdfPage1;
    private LinearLayout pdfPage2;
    private LinearLayout pdfPage3;
    private LinearLayout pdfPage4;
    private LinearLayout pdfPage5;
    private LinearLayout pdfPage6;

    // Product Information
    private TextView companyText;
    private TextView productText;
    private TextView placeText;
    private TextView haveAlarmText;
    private TextView overText;
    private TextView underText;
    private TextView overTotalText;
    private TextView underTotalText;
    private TextView overFirstText;
    private TextView underFirstText;

    // Settings
    private TextView snNumberText;
    private TextView delayText;
    private TextView alarmText;
    private TextView bleAddrText;
    private TextView timeZoneText;
    private TextView storageText;
    private TextView intervalText;
    private TextView readText;

    // Data Summary
    private TextView maxTempText;
    private TextView aveTempText;
    private TextView startTimeText;
    private TextView minTempText;
    private TextView mktText;
    private TextView endTimeText;
    private TextView pointText;

    private PdfChartView chartView;

    private RecyclerView pdfList1;
    private RecyclerView pdfList2;
    private RecyclerView pdfList3;
    private RecyclerView pdfList4;
    private RecyclerView pdfList5;

    /**
     * Kept as fields because the PDF thread reads their item counts to decide which pages to emit.
     */
    private TempListAdapter adapter1;
    private TempListAdapter adapter2;
    private TempListAdapter adapter3;
    private TempListAdapter adapter4;
    private TempListAdapter adapter5;

    /**
     * Running state for calMkt: the weighted sum of exp(-10000 / T), the sum of weights, and the
     * latest result, in Celsius until doBusiness converts mkt.
     */
    private double mkt, mkt_exp_val_sum, mkt_t_interval_sum;
    /**
     * Set on the first focus gain so that later focus changes do not write the file again.
     */
    private boolean pdfStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void initParms(Bundle parms) {
        // Keys read from the launching bundle; the reading list and start time must be present for
        // doBusiness to work.
        address = parms.getString("macAddr");
        list = parms.getIntegerArrayList("historyList");
        beginTime = parms.getLong("beginTime");
        // Suffix appended to every temperature shown, matching the unit the readings are converted
        // to.
        unit = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());
    }


    @Override
    public int bindLayout() {
        return R.layout.activity_history_pdf;
    }


    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initView(View view) {

        pdfPage1 = findViewById(R.id.view_pdf_page1);
        pdfPage2 = findViewById(R.id.view_pdf_page2);
        pdfPage3 = findViewById(R.id.view_pdf_page3);
        pdfPage4 = findViewById(R.id.view_pdf_page4);
        pdfPage5 = findViewById(R.id.view_pdf_page5);
        pdfPage6 = findViewById(R.id.view_pdf_page6);

        // Product Information
        companyText = findViewById(R.id.tv_pdf_product_company);
        productText = findViewById(R.id.tv_pdf_product_name);
        placeText = findViewById(R.id.tv_pdf_product_place);
        haveAlarmText = findViewById(R.id.tv_pdf_have_alarm);
        overText = findViewById(R.id.tv_pdf_over_alarm);
        underText = findViewById(R.id.tv_pdf_under_alarm);
        overTotalText = findViewById(R.id.tv_pdf_over_total);
        underTotalText = findViewById(R.id.tv_pdf_under_total);
        overFirstText = findViewById(R.id.tv_pdf_over_first);
        underFirstText = findViewById(R.id.tv_pdf_under_first);

        // Settings
        snNumberText = findViewById(R.id.tv_pdf_serial_number);
        delayText = findViewById(R.id.tv_pdf_delay_time);
        alarmText = findViewById(R.id.tv_pdf_alarm_limits);
        bleAddrText = findViewById(R.id.tv_pdf_ble_mac);
        timeZoneText = findViewById(R.id.tv_pdf_time_zone);
        storageText = findViewById(R.id.tv_pdf_storage_mode);
        intervalText = findViewById(R.id.tv_pdf_log_interval);
        readText = findViewById(R.id.tv_pdf_read_stop);

        // Data Summary
        maxTempText = findViewById(R.id.tv_pdf_max_temp);
        aveTempText = findViewById(R.id.tv_pdf_ave_temp);
        startTimeText = findViewById(R.id.tv_pdf_start_time);
        minTempText = findViewById(R.id.tv_pdf_min_temp);
        mktText = findViewById(R.id.tv_pdf_mkt);
        endTimeText = findViewById(R.id.tv_pdf_end_time);
        pointText = findViewById(R.id.tv_pdf_data_points);

        chartView = findViewById(R.id.chart_pdf);

        pdfList1 = findViewById(R.id.rv_pdf_list1);
        // Six columns per grid, matching the 160 × 6 readings that getPageList puts on one page.
        pdfList1.setLayoutManager(new GridLayoutManager(this, 6));
        pdfList2 = findViewById(R.id.rv_pdf_list2);
        pdfList2.setLayoutManager(new GridLayoutManager(this, 6));
        pdfList3 = findViewById(R.id.rv_pdf_list3);
        pdfList3.setLayoutManager(new GridLayoutManager(this, 6));
        pdfList4 = findViewById(R.id.rv_pdf_list4);
        pdfList4.setLayoutManager(new GridLayoutManager(this, 6));
        pdfList5 = findViewById(R.id.rv_pdf_list5);
        pdfList5.setLayoutManager(new GridLayoutManager(this, 6));

    }

    @Override
    public void setListener() {

    }

    @Override
    public void doBusiness(Context mContext) {
        // Every device field used below comes from this record, looked up by the MAC address.
        deviceBean = SimpleDB.getDevice(address);
        // Product Information
        companyText.setText(SimpleTools.decode(deviceBean.getCompanyName()).trim());
        productText.setText(SimpleTools.decode(deviceBean.getProductName()).trim());
        placeText.setText(SimpleTools.decode(deviceBean.getPlaceOrigin()).trim());

        // Limits are stored in tenths of a degree Celsius: 80 becomes 8.0 °C, or in Fahrenheit 8.0
        // × 1.8 + 32 = 46.4 °F. Formatting with Locale.ENGLISH and parsing back rounds to one
        // decimal and keeps a dot that Double.valueOf can read.
        double over, under;
        if (MainApplication.getIntance().getTempUnit().equals("F")) {
            over = Double.valueOf(String.format(Locale.ENGLISH, "%.1f", deviceBean.getHighTemp() / 10.0 * 1.8 + 32));
            under = Double.valueOf(String.format(Locale.ENGLISH, "%.1f", deviceBean.getLowTemp() / 10.0 * 1.8 + 32));
        } else {
            over = deviceBean.getHighTemp() / 10.0;
            under = deviceBean.getLowTemp() / 10.0;
        }
        overText.setText("Over " + over + unit);
        underText.setText("Under " + under + unit);

        List<Float> overList = new ArrayList<>();
        List<Float> underList = new ArrayList<>();
        String overFirst = null;
        String underFirst = null;

        // Each reading is checked against the Celsius limits; a reading exactly at a limit counts,
        // and the else-if puts a reading in at most one list, with over checked first. The first
        // hit's position is stored 1-based, so a first high reading at index 4 shows as 5.
        for (int i = 0; i < list.size(); i++) {
            float f = list.get(i) / 10.0f;
            // The mean kinetic temperature is computed from the Celsius readings.
            calMkt(f, 1);
            if (f >= deviceBean.getHighTemp() / 10.0f ) {
                if (overList.size() == 0) {
                    overFirst = (i + 1) + "";
                }
                overList.add(f);
            } else if (f <= deviceBean.getLowTemp() / 10.0f) {
                if (underList.size() == 0) {
                    underFirst = (i + 1) + "";
                }
                underList.add(f);
            }
        }
        // Totals and first positions are written only when there was a hit; otherwise those views
        // are left untouched.
        if (overList.size() > 0) {
            overTotalText.setText(overList.size() + "");
        }
        if (underList.size() > 0) {
            underTotalText.setText(underList.size() + "");
        }
        if (overFirst != null) {
            overFirstText.setText(overFirst);
        }
        if (underFirst != null) {
            underFirstText.setText(underFirst);
        }

        if (overList.size() == 0 && underList.size() == 0) {
            haveAlarmText.setText("NO ALARM");
        } else {
            haveAlarmText.setText("ALARM");
        }

        // Settings
        snNumberText.setText(deviceBean.getSnNumber());
        // Both times are shown as stored, so an interval of 0 shows as 0min here even though
        // timing below treats it as one minute.
        delayText.setText(deviceBean.getDelay() + "min");
        intervalText.setText(deviceBean.getInterval() + "min");
        alarmText.setText(under + unit + "-" + over + unit);
        bleAddrText.setText(deviceBean.getAddress());
        // A negative zone already carries its minus sign, so -5 shows as GMT-5:00 and 0 as
        // GMT+0:00.
        if (deviceBean.getTimeZone() >= 0) {
            timeZoneText.setText("GMT+" + deviceBean.getTimeZone() + ":00");
        } else {
            timeZoneText.setText("GMT" + deviceBean.getTimeZone() + ":00");
        }


        if (deviceBean.isRecodeMode()) {//true 循环
            storageText.setText("Circular Record");
        } else {
            storageText.setText("Record full stop");
        }

        if (deviceBean.isReadStop()) {
            readText.setText("Yes");
        } else {
            readText.setText("No");
        }

        int interval;
        // An interval of 0 is treated as one minute so that reading times still advance.
        if (deviceBean.getInterval() == 0) {
            interval = 1;
        } else {
            interval = deviceBean.getInterval();
        }
        // The last reading sits (n - 1) intervals after the first: 100 readings at 5 minutes end
        // 99 × 5 × 60000 = 29,700,000 ms, or 495 minutes, after beginTime.
        long endTime = beginTime + (list.size() - 1) * interval * 60 * 1000L;

        // Readings are stored in tenths of a degree Celsius. In Fahrenheit mode they are converted
        // in place, rounded to one decimal, and kept as tenths, so 253 (25.3 °C) becomes 775 (77.5
        // °F), and the MKT is converted with them. This has to run after the alarm counts, which
        // compare against Celsius limits, and before the summary, chart and tables, which show the
        // chosen unit.
        if (MainApplication.getIntance().getTempUnit().equals("F")) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, (int) (Double.valueOf(String.format(Locale.ENGLISH, "%.1f", list.get(i) / 10.0 * 1.8 + 32)) * 10));
            }
            mkt = mkt * 1.8 + 32;
        }

        // Sum and average use tenths of the display unit: readings 250 and 254 sum to 504, giving
        // 50.4 / 2 = 25.2. At least one reading is needed, as Collections.max and min throw on an
        // empty list.
        int sum = 0;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);
        }
        double ave = sum / 10.0 / list.size();
        // Without an explicit zone, times are formatted in the phone's default time zone, not the
        // device's configured one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        maxTempText.setText(Collections.max(list) / 10.0 + unit);
        aveTempText.setText(String.format(Locale.ENGLISH, "%.1f", ave) + unit);
        startTimeText.setText(sdf.format(beginTime));
        minTempText.setText(Collections.min(list) / 10.0 + unit);
        mktText.setText(String.format(Locale.ENGLISH, "%.1f", mkt) + unit);
        endTimeText.setText(sdf.format(endTime));
        pointText.setText(list.size() + "");

        // Limits go to the chart in tenths of the display unit, the same scale as the readings, so
        // 46.4 becomes 464.
        chartView.setValue(beginTime, endTime, interval, list, unit, (int)(over * 10), (int)(under * 10));

        // Adapter k receives readings k × 960 to (k + 1) × 960 - 1; once the readings run out, the
        // remaining adapters get empty lists, which also leaves their PDF pages out.
        adapter1 = new TempListAdapter(getPageList(0));
        pdfList1.setAdapter(adapter1);
        adapter2 = new TempListAdapter(getPageList(1));
        pdfList2.setAdapter(adapter2);
        adapter3 = new TempListAdapter(getPageList(2));
        pdfList3.setAdapter(adapter3);
        adapter4 = new TempListAdapter(getPageList(3));
        pdfList4.setAdapter(adapter4);
        adapter5 = new TempListAdapter(getPageList(4));
        pdfList5.setAdapter(adapter5);
    }


    /**
     * Returns one table page of up to 960 readings, each paired with its 1-based position across
     * the whole log and its computed time. For index 1 and 1000 readings, start is 960 and end is
     * cut to 1000, giving 40 entries numbered 961 to 1000; an index past the data gives an empty
     * list.
     */
    public List<PdfBean> getPageList(int index) {
        List<PdfBean> newList = new ArrayList<>();
        int start = index * (160 * 6);
        int end = (index + 1) * (160 * 6);
        int interval;
        if (list.size() > start) {
            if (list.size() < end) {
                end = list.size();
            }
            for (int i = start; i < end; i++) {
                if (deviceBean.getInterval() == 0) {
                    interval = 1;
                } else {
                    interval = deviceBean.getInterval();
                }
                // Time is derived from the global index, not the slice position, so entries on
                // later pages continue the timeline.
                long itemTime = beginTime + i * interval * 60 * 1000L;
                PdfBean pdf = new PdfBean();
                pdf.setSn(i + 1);
                pdf.setTime(itemTime);
                pdf.setTemp(list.get(i));
                newList.add(pdf);
            }
        }
        return newList;
    }


    // Running mean kinetic temperature, updated with each sample
    public void calMkt(double temp, double t) {
        // Each sample adds exp(-10000 / (T + 273.1)) weighted by t; the result inverts the
        // weighted mean through the logarithm. With a single reading of 25.0 the logarithm gives
        // back -10000 / 298.1, so mkt comes out as 298.1 - 273.1 = 25.0; equal readings always
        // yield that reading.
        mkt_exp_val_sum += Math.exp(-10000 / (temp + 273.1))  * t;
        mkt_t_interval_sum += t;
        // The readings and the result are in Celsius.
        mkt = (-10000) / (Math.log(mkt_exp_val_sum / mkt_t_interval_sum)) - 273.1;
    }


    /**
     * Rows of one table column: every row shows time and temperature, and position markers appear
     * only at fixed steps of the running number.
     */
    class TempAdapter extends RecyclerView.Adapter {

        private List<PdfBean> list;

        public TempAdapter(List<PdfBean> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(HistoryPdfActivity.this).inflate(R.layout.view_item_pdf_temp, parent, false));
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            // The number appears on rows 1, 11, 21 and so on, and the date additionally on rows 1,
            // 51, 101, using the global number set in getPageList.
            if ((list.get(position).getSn() - 1) % 10 == 0) {
                ((ItemHolder) holder).snText.setText(list.get(position).getSn() + "");
                if ((list.get(position).getSn() - 1) % 50 == 0){
                    SimpleDateFormat sdf= new SimpleDateFormat("yy/MM/dd");
                    ((ItemHolder) holder).dateText.setText(sdf.format(list.get(position).getTime()));
                }
            }
            SimpleDateFormat sdf= new SimpleDateFormat("HH:mm:ss");
            ((TempAdapter.ItemHolder) holder).timeText.setText(sdf.format(list.get(position).getTime()));
            ((TempAdapter.ItemHolder) holder).tempText.setText(list.get(position).getTemp() / 10.0 + "");

        }


        @Override
        public int getItemCount() {
            return list.size();
        }


        class ItemHolder extends RecyclerView.ViewHolder {
            TextView snText;
            TextView dateText;
            TextView timeText;
            TextView tempText;


            public ItemHolder(@NonNull View itemView) {
                super(itemView);
                snText = itemView.findViewById(R.id.tv_pdf_list_sn);
                dateText = itemView.findViewById(R.id.tv_pdf_list_date);
                timeText = itemView.findViewById(R.id.tv_pdf_list_time);
                tempText = itemView.findViewById(R.id.tv_pdf_list_temp);
            }

        }
    }


    /**
     * One table page: each item is a column holding a nested list of up to 160 readings, so a full
     * page of 960 fills the six grid columns.
     */
    class TempListAdapter extends RecyclerView.Adapter {

        private List<PdfBean> list;

        public TempListAdapter(List<PdfBean> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ListViewHolder(LayoutInflater.from(HistoryPdfActivity.this).inflate(R.layout.view_item_pdf_temp_list, parent, false));
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ListViewHolder) holder).tempList.setLayoutManager(new LinearLayoutManager(HistoryPdfActivity.this));
            // 160 entries per column
            int start = position * 160;
            int end = (position + 1) * 160;

            if (list.size() > start) {
                if (list.size() < end) {
                    end = list.size();
                }
                List<PdfBean> pageList = new ArrayList<>();
                for (int i = start; i < end; i++) {
                    pageList.add(list.get(i));
                }
                ((ListViewHolder) holder).tempList.setAdapter(new TempAdapter(pageList));

            }

            ((ListViewHolder) holder).tempText.setText(unit);

            // The first column gets a different background drawable from the rest.
            if (position == 0) {
                ((ListViewHolder) holder).listLayout.setBackgroundResource(R.drawable.shape_history_list_pdf);
            } else {
                ((ListViewHolder) holder).listLayout.setBackgroundResource(R.drawable.shape_history_list_pdf_three_line);
            }
        }


        @Override
        public int getItemCount() {
            // Rounds up so a partial last column still counts: 500 entries give ceil(3.125) = 4
            // columns, and an empty page gives 0.
            return (int)Math.ceil(list.size() / 160.0);
        }


        class ListViewHolder extends RecyclerView.ViewHolder {
            TextView snText;
            TextView dateText;
            TextView timeText;
            TextView tempText;
            LinearLayout listLayout;
            RecyclerView tempList;


            public ListViewHolder(@NonNull View itemView) {
                super(itemView);
                snText = itemView.findViewById(R.id.tv_pdf_list_sn);
                dateText = itemView.findViewById(R.id.tv_pdf_list_date);
                timeText = itemView.findViewById(R.id.tv_pdf_list_time);
                tempText = itemView.findViewById(R.id.tv_pdf_list_temp);
                listLayout = itemView.findViewById(R.id.temp_list_layout);
                tempList = itemView.findViewById(R.id.rv_temp_list);
            }

        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Measured widths and the drawn content depend on layout having run, which is why this
        // waits for window focus. Only the first focus starts the thread that writes the file.
        if (!hasFocus || pdfStarted) return;
        pdfStarted = true;
        // Page content is drawn into a PdfDocument on a separate thread; the activity finishes
        // from that thread once the file is written or the write fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PdfDocument document = new PdfDocument();
                // Every page uses the first page's measured width, with height scaled by 842 /
                // 595; a width of 1080 gives 1080 × 842 / 595 = 1528 after integer division.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                        pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 1).create();
                PdfDocument.Page page1 = document.startPage(pageInfo);
                pdfPage1.draw(page1.getCanvas());
                document.finishPage(page1);
                // Table pages fill in order, since a later slice is non-empty only when every
                // earlier one is full, so the emitted pages are always consecutive.
                if (adapter1.getItemCount() != 0) {
                    pageInfo = new PdfDocument.PageInfo.Builder(
                            pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 2).create();
                    PdfDocument.Page page2 = document.startPage(pageInfo);
                    pdfPage2.draw(page2.getCanvas());
                    document.finishPage(page2);
                }
                if (adapter2.getItemCount() != 0) {
                    pageInfo = new PdfDocument.PageInfo.Builder(
                            pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 3).create();
                    PdfDocument.Page page3 = document.startPage(pageInfo);
                    pdfPage3.draw(page3.getCanvas());
                    document.finishPage(page3);
                }
                if (adapter3.getItemCount() != 0) {
                    pageInfo = new PdfDocument.PageInfo.Builder(
                            pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 4).create();
                    PdfDocument.Page page4 = document.startPage(pageInfo);
                    pdfPage4.draw(page4.getCanvas());
                    document.finishPage(page4);
                }
                if (adapter4.getItemCount() != 0) {
                    pageInfo = new PdfDocument.PageInfo.Builder(
                            pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 5).create();
                    PdfDocument.Page page5 = document.startPage(pageInfo);
                    pdfPage5.draw(page5.getCanvas());
                    document.finishPage(page5);
                }
                if (adapter5.getItemCount() != 0) {
                    pageInfo = new PdfDocument.PageInfo.Builder(
                            pdfPage1.getMeasuredWidth(), pdfPage1.getMeasuredWidth() * 842 / 595, 6).create();
                    PdfDocument.Page page6 = document.startPage(pageInfo);
                    pdfPage6.draw(page6.getCanvas());
                    document.finishPage(page6);
                }

                try {
                    // The file goes in the external storage root as the serial number plus .pdf,
                    // and an existing file of that name is deleted first.
                    String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + deviceBean.getSnNumber() + ".pdf";
                    File file = new File(fileName);

                    if (file.exists()) {
                        file.delete();
                    }
                    // The stream is closed by the try block before the document is closed.
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        document.writeTo(fos);
                    }
                    document.close();

                    // The full path is returned to the caller under the "filePathPdf" extra.
                    Intent intent = new Intent();
                    intent.putExtra("filePathPdf", fileName);
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    document.close();
                    // On a write failure the result is still RESULT_OK, but it carries no data and
                    // so no "filePathPdf"; the caller checks for that path rather than the result
                    // code.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }).start();
    }
}
