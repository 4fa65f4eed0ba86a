/*
 * Lists a device's history samples for one calendar range, filters them against the device's high
 * and low limits, and attaches text remarks to single samples. The raw readings, stored in tenths,
 * become value and dateline maps spaced by the logging interval. loadData cuts these maps to the
 * range the calendar switch shows and keeps the cut in allData. The three filter callbacks copy
 * from allData into dataList, the list the adapter draws. The arrow buttons and the calendar
 * dialog move the range, and each move calls loadData again. Remarks live in markData, keyed by
 * the sample's dateline in seconds as a string, and the whole map is saved on every edit.
 */
package com.valbenia.ibst1.view.history;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DateRange;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.history.adapter.HistoryLogAdapter;
import com.valbenia.ibst1.view.history.widget.ViewCalendar;
import com.valbenia.ibst1.view.history.widget.ViewHistoryCalendarSwitch;
import com.valbenia.ibst1.view.history.widget.ViewHistoryRangeSelection;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HistoryLogActivity extends BaseActivity implements
        ViewHistoryRangeSelection.ViewHistoryRangeSelectionListener, HistoryLogAdapter.HistoryLogCallback {

    private String address;
    private ArrayList<Integer> list;
    /**
     * Date, in milliseconds, that the calendar switch opens on; 0 or less leaves the switch's own
     * date.
     */
    private long time;
    /**
     * Time of the first sample in epoch milliseconds.
     */
    private long beginTime;
    private int interval;

    /**
     * High and low limits in tenths, the same scale as the raw readings; the filters compare them
     * divided by 10.
     */
    private int high;
    private int low;

    private ImageView backImage;
    private ImageView exportImage;

    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch;
    private ViewHistoryRangeSelection viewHistoryRangeSelection;
    private RecyclerView recyclerView;

    /**
     * Rows the adapter shows; it is cleared and refilled in place, because the adapter was given
     * this very list.
     */
    private ArrayList<Map<String, Object>> dataList = new ArrayList<>();
    /**
     * Every sample as a value and dateline map, before any range cut; the calendar dialog also
     * reads it.
     */
    private ArrayList<Map<String, Object>> dataListTemp = new ArrayList<>();
    /**
     * Samples inside the current calendar range; the All, Normal and Exceed filters all start from
     * this list.
     */
    private ArrayList<Map<String, Object>> allData;

    private HistoryLogAdapter adapter;
    /**
     * Remark text keyed by the decimal string of a sample's dateline in seconds.
     */
    private Map<String, String> markData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public int bindLayout() {
        return R.layout.activity_history_log;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initParms(Bundle parms) {
        address = parms.getString("macAddr");
        list = parms.getIntegerArrayList("historyList");
        time = parms.getLong("time");
        beginTime = parms.getLong("beginTime");
        // The limits are read once here, before initView passes them to the adapter.
        DeviceBean db = SimpleDB.getDevice(address);
        this.high = db.getHighTemp();
        this.low = db.getLowTemp();
    }

    @Override
    public void initView(View view) {
        backImage = findViewById(R.id.history_logger_iv_back);
        exportImage = findViewById(R.id.history_logger_iv_export);
        viewHistoryCalendarSwitch = findViewById(R.id.history_logger_calendar_switch);
        viewHistoryRangeSelection = findViewById(R.id.history_logger_range_selection);
        recyclerView = findViewById(R.id.history_logger_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryLogAdapter(this, this, dataList, high, low);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void doBusiness(Context mContext) {
        interval = SimpleDB.getDevice(address).getInterval();

        // Needs the adapter from initView to exist already, since it pushes the loaded map to it.
        loadMarkData();

        if (interval == 0) {
            interval = 1;
        }
        if (time > 0) {
            viewHistoryCalendarSwitch.setCurrentDate(new Date(time));
            viewHistoryCalendarSwitch.setTextByDatelineRangeType();
        }
        loadData();
    }

    @Override
    public void setListener() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        exportImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export opens only with at least one sample; the export screen derives its end
                // time from the sample count.
                if (list != null && list.size() > 0) {
                    Bundle parms = new Bundle();
                    parms.putString("macAddr", address);
                    parms.putLong("time", time);
                    parms.putLong("beginTime", beginTime);
                    parms.putIntegerArrayList("historyList", list);
                    startActivity(HistoryExportActivity.class, parms);
                }
            }
        });
        viewHistoryCalendarSwitch.btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange dateRange = viewHistoryCalendarSwitch.getPrevDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                loadData();
            }
        });
        viewHistoryCalendarSwitch.btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateRange dateRange = viewHistoryCalendarSwitch.getNextDatelineRange();
                viewHistoryCalendarSwitch.setCurrentDate(dateRange.dateBegin);
                viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                loadData();
            }
        });
        viewHistoryCalendarSwitch.view_text_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int rangeType = viewHistoryCalendarSwitch.getRangeType();
                // The year range has no calendar dialog; tapping the text does nothing there.
                if (rangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR) {
                    return;
                }
                showCalendarDialog();
            }
        });

        viewHistoryRangeSelection.listener = this;
    }

    public void loadData() {
        // The filter selection is reset on each reload, and the next lines refill dataList with
        // the whole range.
        viewHistoryRangeSelection.actionBtnAll();
        dataList.clear();
        dataListTemp.clear();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("value", list.get(i) / 10f);
            // Dateline is in seconds: sample 4 at a 2 minute interval is beginTime/1000 + 480.
            map.put("dateline", beginTime / 1000 + interval * i * 60);
            dataListTemp.add(map);
        }
        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        // The range is turned into seconds to match the dateline unit of the samples.
        long fromTime = dateRange.dateBegin.getTime() / 1000;
        long endTime = dateRange.dateEnd.getTime() / 1000;
        if (dataListTemp != null && dataListTemp.size() > 0) {
            // If the range holds no samples, allData may be null or empty; dataList then stays
            // empty and the filters show nothing.
            allData = HistoryTool.getSubDatalistWithTimeRange(dataListTemp, fromTime, endTime);
            if (allData != null && allData.size() > 0) {
                dataList.addAll(allData);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBtnAllClick() {
        if (allData != null) {
            dataList.clear();
            dataList.addAll(allData);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBtnNormalClick() {
        if (allData != null) {
            dataList.clear();
            for (int i = 0; i < allData.size(); i++) {
                final float value = (float) allData.get(i).get("value");
                // Normal means strictly between the limits: with low 100 and high 300, 10.0 and
                // 30.0 are excluded and 29.9 is included.
                if (value > low / 10f && value < high / 10f) {
                    dataList.add(allData.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBtnExceedClick() {
        if (allData != null) {
            dataList.clear();
            for (int i = 0; i < allData.size(); i++) {
                final float value = (float) allData.get(i).get("value");
                // The exact opposite of the Normal test, so Normal and Exceed together cover every
                // row of allData once; a value equal to a limit counts as exceeded.
                if (value <= low / 10f || value >= high / 10f) {
                    dataList.add(allData.get(i));
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void showCalendarDialog() {
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        View view = View.inflate(this, R.layout.dialog_calendar, null);
        dialog.setContentView(view);
        final ViewCalendar viewCalendar = view.findViewById(R.id.view_calendar);
        DateRange dateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();
        viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());
        viewCalendar.setOrResetCalendarView(dateRange.dateBegin.getTime());
        // The calendar gets all samples, not only the current range.
        viewCalendar.setDataListTemp(dataListTemp);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.NormalDialog);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();

        viewCalendar.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date dateBegin = viewCalendar.getSelectedDateBegin();

                // A null selection leaves the range as it was and only closes the dialog.
                if (dateBegin != null) {
                    viewHistoryCalendarSwitch.setCurrentDate(dateBegin);
                    viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                    loadData();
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

    @Override
    public void remarkClick(final int position) {
        final Dialog dialog = new Dialog(HistoryLogActivity.this, R.style.EditTextDialog);
        View view = View.inflate(HistoryLogActivity.this, R.layout.dialog_history_remarks, null);
        dialog.setContentView(view);
        // The remark dialog is sized to the full screen width and height in pixels.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = width; // 宽度
        lp.height = height; // 高度
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        final EditText editText = dialog.findViewById(R.id.et_remarks);
        editText.requestFocus();
        // The key is built with string concatenation on the boxed dateline, which gives the same
        // text as String.valueOf in saveMarkContent, so lookups and saves match.
        if (markData.containsKey("" + dataList.get(position).get("dateline"))) {
            editText.setText(markData.get("" + dataList.get(position).get("dateline")));
        } else {
            editText.setText("");
        }
        // Puts the cursor after any existing remark text.
        editText.setSelection(editText.getText().length());
        dialog.findViewById(R.id.tv_remarks_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_remarks_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The row position is taken from dataList, so it refers to the currently filtered
                // list.
                saveMarkContent(editText.getText().toString(), position);
                adapter.setMarkData(markData);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 保存备注
     */
    public void saveMarkContent(String text, int position) {
        // Dateline is stored as a boxed Long, so the cast unboxes it; the seconds value becomes
        // the map key.
        long dateline = (long) dataList.get(position).get("dateline");
        if (markData == null) {
            markData = new HashMap<>();
        }
        // An empty text is stored as an empty string rather than removing the key.
        markData.put(String.valueOf(dateline), text);
        // Each save writes the whole map for this device, not only the changed entry.
        SimpleDB.saveDeviceHistoryMarkData(address, markData);
    }

    public void loadMarkData() {
        // With nothing stored yet, an empty map is used, so later lookups and saves never meet
        // null.
        markData = SimpleDB.getDeviceHistoryMarkData(address);
        if (markData == null) {
            markData = new HashMap<>();
        }
        adapter.setMarkData(markData);
        adapter.notifyDataSetChanged();
    }
}
