/*
 * Shows a temperature logger's recorded history as a trend chart, avg/max/min statistics and a
 * histogram for a selected day, week or month. The samples either arrive in the launch bundle or
 * are read over Bluetooth through a chain of EventBus events: connection, then the device clock,
 * then progress updates, then the finished record, which is loaded from SimpleDB. In both paths
 * the raw integer list is turned into dataListTemp, a list of value/dateline maps. showChartData
 * then cuts out the calendar switch's current range and renders it. The period buttons, the arrows
 * and the calendar dialog all change the range and redraw through showChartData.
 */
package com.valbenia.ibst1.view.history;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DateRange;
import com.valbenia.ibst1.event.ConnectedDeviceEvent;
import com.valbenia.ibst1.event.DeviceHistoryDataEvent;
import com.valbenia.ibst1.event.DeviceHistoryProgressEvent;
import com.valbenia.ibst1.event.DeviceRtcDataEvent;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.history.widget.HistoryTrendView;
import com.valbenia.ibst1.view.history.widget.ViewCalendar;
import com.valbenia.ibst1.view.history.widget.ViewHistoryCalendarSwitch;
import com.valbenia.ibst1.view.history.widget.ViewHistoryStatistics;
import com.valbenia.ibst1.view.history.widget.ViewTimeRangeSelection;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;
import com.valbenia.inkbirdhistogram2020.ViewHistogram;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryActivity extends BaseActivity implements ViewTimeRangeSelection.ViewTimeRangeSelectionListener  {

    /**
     * MAC address of the logger, read from the "macAddr" bundle key; also used to filter
     * connection events.
     */
    private String address;
    /**
     * Epoch milliseconds of the record, shown as "last seen" and used as the SimpleDB history key
     * after a Bluetooth read.
     */
    private long time;
    /**
     * Minutes between consecutive samples; initDataListTemp multiplies it by 60 to step each
     * sample's timestamp in seconds.
     */
    private int interval;
    /**
     * Raw samples in tenths of a degree, so 253 means 25.3; null means no record has been obtained
     * yet.
     */
    private ArrayList<Integer> list;
    /**
     * Set once the Bluetooth read has delivered its record, so later connect or disconnect events
     * neither restart the read nor reconnect.
     */
    private boolean isGetHistoryDone;
    /**
     * Epoch milliseconds of the first sample, from the bundle or from the device clock event.
     */
    private long beginTime;
    //控件
    private ScrollView scrollView;
    private TextView statusText, textViewSummary1, textViewSummary2;
    private HistoryTrendView viewHistoryChart;
    private ViewHistoryStatistics viewHistoryStatistics;// 曲线数量统计显示
    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch;//曲线周期切换
    private ViewTimeRangeSelection viewTimeRangeSelection;
    private ViewHistogram viewHistogram;
    private ImageView backImage, logImage;
    private RelativeLayout summaryLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         /*注册eventBus，监听返回数据*/
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any read in progress before unregistering and releasing the Bluetooth link.
        SimpleBluetoothManager.getInstance().stopReadHistory();// 退出后关闭历史数据读取
        EventBus.getDefault().unregister(this);
        SimpleBluetoothManager.mBLE.disconnect();
        SimpleBluetoothManager.mBLE.close();//关闭蓝牙
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_history;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initParms(Bundle parms) {
        // Reads the same keys that the log button writes when it opens HistoryLogActivity; missing
        // longs come back as 0.
        address = parms.getString("macAddr");
        list = parms.getIntegerArrayList("historyList");
        time = parms.getLong("time");
        beginTime = parms.getLong("beginTime");
    }

    @Override
    public void initView(View view) {
        // The views looked up here must be bound before doBusiness and setListener touch them.
        scrollView = findViewById(R.id.history_scroll);
        viewHistoryCalendarSwitch = findViewById(R.id.history_calende_switch);
        viewHistoryStatistics = findViewById(R.id.history_statistic);
        viewTimeRangeSelection = findViewById(R.id.history_time_range);
        viewHistoryChart = findViewById(R.id.history_historyChart);
        viewHistogram = findViewById(R.id.history_histogram);
        statusText = findViewById(R.id.history_tv_status);
        textViewSummary1 = findViewById(R.id.text_summary_1);
        textViewSummary2 = findViewById(R.id.text_summary_2);
        backImage = findViewById(R.id.history_iv_back);
        logImage = findViewById(R.id.history_iv_logger);
        summaryLayout = findViewById(R.id.layout_history_summary);
    }

    /**
     * Range type passed to the trend chart; reset to day by initDataListTemp and changed by the
     * period buttons.
     */
    private int datelineRangeType;//周期
    /**
     * All samples as maps of "value" (degrees as float) and "dateline" (epoch seconds);
     * showChartData takes each visible range from this list.
     */
    private ArrayList<Map<String, Object>> dataListTemp = new ArrayList<>();

    @Override
    public void doBusiness(Context mContext) {
        // The sampling interval comes from the stored device, so the device must exist in SimpleDB
        // for this address.
        interval = SimpleDB.getDevice(address).getInterval();
        // Treats an interval of 0 as 1 minute, so samples still get distinct timestamps instead of
        // all sharing beginTime.
        if (interval == 0) interval = 1;
        // A bundle without "time" gives 0, which leaves the calendar switch on its own default
        // date.
        if (time > 0) {
            viewHistoryCalendarSwitch.setCurrentDate(new Date(time));
            viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        }
        if (list == null) {//如果没有获取到历史数据，则连接设备读取
            isGetHistoryDone = false;
            // Connects only if a scan has already seen this address; the events that follow drive
            // the rest of the read.
            if (SimpleBluetoothManager.scanDevice.containsKey(address)) {
                SimpleBluetoothManager.mBLE.connect(address);
                statusText.setText(getString(R.string.scan_code_status_linking));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setText(getString(R.string.device_settings_notfound_status));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusNotfound));
                statusText.setVisibility(View.VISIBLE);
            }
        } else {//如果获取到历史数据，直接显示
            logImage.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            initDataListTemp();
            showChartData();
        }
    }

    @Override
    public void setListener() {
        //返回键的事件监听器
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // While a finger is down on the chart, the scroll view is told not to intercept, so drags
        // move the chart and not the page; returning false still lets the chart handle the touch.
        viewHistoryChart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN://按下
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP://抬起
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        //记录按钮的监听器
        logImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the log screen only when there are samples to list.
                if (list != null && list.size() > 0) {
                    Bundle parms = new Bundle();
                    parms.putString("macAddr", address);
                    parms.putLong("time", time);
                    parms.putLong("beginTime", beginTime);
                    parms.putIntegerArrayList("historyList", list);
                    startActivity(HistoryLogActivity.class, parms);
                }
            }
        });
        // 曲线上一周期切换
        viewHistoryCalendarSwitch.btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the switch to the start of the previous period and redraws; the right
                // arrow does the same for the next period.
                DateRange datelineRange = viewHistoryCalendarSwitch.getPrevDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(datelineRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });
        viewHistoryCalendarSwitch.btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange datelineRange = viewHistoryCalendarSwitch.getNextDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(datelineRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                showChartData();
            }
        });
        //显示日历对话框
        viewHistoryCalendarSwitch.view_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int datelineRangeType = viewHistoryCalendarSwitch.getRangeType();
                if (datelineRangeType != ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR) {//自定义日期范围时不弹出日历
                    showCalendarDialog();
                }
            }
        });
        // Routes the day, week and month buttons to the onBtn*Click methods below.
        viewTimeRangeSelection.listener = this;
    }

    @Override
    public void onBtnDayClick() {
        // initDataListTemp resets the range type to day, so the chosen type must be set after it,
        // as here.
        initDataListTemp();
        datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_DAY;
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY);
        showChartData();
    }

    @Override
    public void onBtnWeekClick() {
        initDataListTemp();
        datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_WEEK;
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_WEEK);
        showChartData();
    }

    @Override
    public void onBtnMonthClick() {
        initDataListTemp();
        datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_MONTH;
        viewHistoryCalendarSwitch.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH);
        showChartData();
    }


    /*对从蓝牙读取的历史记录进行处理*/
    private void initDataListTemp() {
        // Nothing to show while the record is still being read or the logger was not found.
        if (list == null) return;
        // Builds the sample count and last-seen summary lines shown above the chart.
        String data1 = "* " + list.size() + " " + getResources().getString(R.string.history_samples) + " " + getResources().getString(R.string.history_saved);
        // time is in milliseconds, which the formatter accepts directly as a Number.
        String data2 = "* " + getString(R.string.history_last_seen) + " " + (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(time);
        textViewSummary1.setText(data1);
        textViewSummary2.setText(data2);

        datelineRangeType = HistoryTrendView.DATELINE_RANGE_TYPE_DAY;//默认以天模式显示

        // Clears first so a rebuild after a new read does not append to old samples.
        dataListTemp.clear();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> data = new HashMap<String, Object>();
            // Converts tenths to degrees, for example 253 becomes 25.3f.
            data.put("value", (float) list.get(i) / 10);
            // Sample i is placed interval*i minutes after beginTime, in seconds; for beginTime
            // 1000000000 ms, interval 5 and i 3, this gives 1000000 + 900 = 1000900.
            data.put("dateline", beginTime / 1000 + interval * i * 60);
            dataListTemp.add(data);
        }
    }

    private void showChartData() {
        // Resets the no-data state first, so an earlier empty range does not leave the charts
        // hidden.
        showChartNoData(false);
        DateRange datelineRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        if (dataListTemp != null && dataListTemp.size() > 0)//当数据不为空的时候，才进行显示
        {
            // The range bounds are converted from milliseconds to seconds to match the "dateline"
            // values.
            ArrayList<Map<String, Object>> dataListShowTemp = HistoryTool.getSubDatalistWithTimeRange(dataListTemp, datelineRange.dateBegin.getTime() / 1000, datelineRange.dateEnd.getTime() / 1000);
            // If the period holds no samples, the no-data view replaces the charts and nothing
            // else is drawn.
            if (dataListShowTemp == null || dataListShowTemp.size() == 0) {
                showChartNoData(true);
                return;
            }
            String unit = MainApplication.getIntance().getTempUnit();
            String unitString = SimpleTools.getTemperatureUnitString(unit);

            viewHistoryChart.setVisibility(View.GONE);
            // The trend chart gets the unit string and the values as stored, before the Fahrenheit
            // step below.
            viewHistoryChart.setValue(unitString, datelineRangeType, datelineRange.dateBegin.getTime(), HistoryTool.formatChartData(dataListShowTemp), interval);
            viewHistoryChart.setVisibility(View.VISIBLE);

            //华氏度单位，则整体转换
            if (unit.equals("F")) {
                for (int i = 0; i < dataListShowTemp.size(); i++) {
                    // Celsius to Fahrenheit, for example 25.3 becomes 25.3 * 1.8 + 32 = 77.54.
                    float value = (float) dataListShowTemp.get(i).get("value") * 1.8f + 32;
                    dataListShowTemp.get(i).put("value", value);
                }
            }
            // The formatted map supplies "avg", "max", "min" and "list"; the statistics and
            // histogram use the converted values.
            Map map = HistoryTool.formatChartData(dataListShowTemp);
            viewHistoryStatistics.setLeftValue((float) map.get("avg"), unitString);
            viewHistoryStatistics.setCenterValue((float) map.get("max"), unitString);
            viewHistoryStatistics.setRightValue((float) map.get("min"), unitString);

            /*设置柱状图数据*/
            ArrayList<Float> dataList = new ArrayList<>();
            // This local list is the formatted sample list, not the raw-sample field of the same
            // name.
            ArrayList<Map<String, Object>> list = (ArrayList) map.get("list");
            for (int i = 0; i < list.size(); i++) {
                // Null entries and entries without a value are skipped, so the histogram gets only
                // real readings.
                if (list.get(i) != null) {
                    Map tempMap = list.get(i);
                    if (tempMap.containsKey("value") && tempMap.get("value") != null) {
                        dataList.add((Float) tempMap.get("value"));
                    }
                }
            }
            viewHistogram.colorContentBar = Color.parseColor("#2EE0E2");
            // Gives the histogram the visible range's values, after the bar colour is set, so it
            // renders with that colour.
            viewHistogram.setOrResetDataAndRender(dataList);

        } else {//如果为空，则显示无数据
            showChartNoData(true);
        }
    }

    /**
     * 日历选中日期
     */

    private void showCalendarDialog() {
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        // The dialog's calendar opens on the current range's start and range type, and is given
        // all samples.
        View view = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(view);

        final ViewCalendar viewCalendar = view.findViewById(R.id.view_calendar);
        DateRange dateRangeTemp = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(dateRangeTemp.dateBegin.getTime());
        viewCalendar.setDataListTemp(dataListTemp);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.NormalDialog);//设置窗口弹出动画
        window.setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a confirmed, non-null selection moves the range and redraws; either way the
                // dialog is closed.
                Date date = viewCalendar.getSelectedDateBegin();
                if (date != null) {
                    viewHistoryCalendarSwitch.setCurrentDate(date);
                    viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                    showChartData();
                }
                dialog.dismiss();
            }
        });
        viewCalendar.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * true hides the trend chart, statistics, histogram and its title and shows the no-data view;
     * false does the reverse.
     */
    public void showChartNoData(boolean isNO) {
        if (isNO) {
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.VISIBLE);
            findViewById(R.id.view_history_histogram_title).setVisibility(View.GONE);
            viewHistoryChart.setVisibility(View.GONE);
            viewHistoryStatistics.setVisibility(View.GONE);
            viewHistogram.setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_history_chart_nodata).setVisibility(View.GONE);
            findViewById(R.id.view_history_histogram_title).setVisibility(View.VISIBLE);
            viewHistoryChart.setVisibility(View.VISIBLE);
            viewHistoryStatistics.setVisibility(View.VISIBLE);
            viewHistogram.setVisibility(View.VISIBLE);
        }
    }

    /*连接设备，获取蓝牙数据*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedDeviceEvent(ConnectedDeviceEvent event) {
        // Ignores events for other devices.
        if (event.getMacAddr().equals(address)) {
            if (event.isConnected()) {
                // A connection before the record is complete starts the read by asking for the
                // device clock; onDeviceRtcDataEvent continues from there.
                if (!isGetHistoryDone) SimpleBluetoothManager.getInstance().getDeviceRtc();
            } else {
                // An unexpected drop during the read reconnects and shows the disconnected status;
                // after completion the disconnect in onDeviceHistoryDataEvent is left alone.
                if (!isGetHistoryDone) {
                    SimpleBluetoothManager.mBLE.connect(address);
                    statusText.setText(getString(R.string.device_settings_connect_disconnect));
                    statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                    statusText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /*获取蓝牙历史数据*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceRtcDataEvent(DeviceRtcDataEvent event) {
        // The device clock sets the first sample's time before the history itself is requested.
        beginTime = event.getBeginTime();
        SimpleBluetoothManager.getInstance().getHistoryData();
        statusText.setText(getString(R.string.device_settings_loading_data) + "  0.00%");
        statusText.setBackgroundColor(getResources().getColor(R.color.statusConnected));
        statusText.setVisibility(View.VISIBLE);
    }

    /*获取蓝牙历史数据OK*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceHistoryDataEvent(DeviceHistoryDataEvent event) {
        // Marks the read done before disconnecting, so the disconnect event that follows does not
        // trigger a reconnect.
        isGetHistoryDone = true;
        statusText.setVisibility(View.GONE);
        SimpleBluetoothManager.mBLE.disconnect();
        // The event time becomes the record time shown in the summary and passed to the log
        // screen.
        time = Long.valueOf(event.getTime());
        if (list != null) {
            // An existing list object is refilled rather than replaced.
            list.clear();
            list.addAll(SimpleDB.getHistory(event.getTime()).getHistoryList());
        } else {
            list = SimpleDB.getHistory(event.getTime()).getHistoryList();
        }
        // Shows the log button, summary and charts only when the stored record has samples.
        if (list != null && list.size() > 0) {
            logImage.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            initDataListTemp();
            showChartData();
        }
    }

    /*进度条回调*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceHistoryProgressEvent(DeviceHistoryProgressEvent event) {
        // Locale.ENGLISH keeps a dot as the decimal separator, so progress 42.5 shows as "42.50%".
        statusText.setText(getString(R.string.device_settings_loading_data) + "  " + String.format(Locale.ENGLISH, "%.2f", event.getProgress()) + "%");
    }
}
