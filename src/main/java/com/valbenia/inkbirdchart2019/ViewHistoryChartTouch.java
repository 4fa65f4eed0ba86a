/*
 * An overlay that shows the value and time of the data point nearest a tap. It inflates a layout
 * holding a vertical marker line, a dot and a floating label, all hidden at first. appendChartData
 * keeps its own copies of the data items. On each finger lift, the view recomputes the same scales
 * as the line view from its current size, scans every item for the closest point, and moves the
 * three overlays there. For the marker to match the drawn curve, the setters must receive the same
 * start date, range type, counts and value range as the line view.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 放置触摸事件等画廊
 */
public class ViewHistoryChartTouch extends RelativeLayout {
    private static final String TAG = "ViewHistoryChartTouch";

    /**
     * Refreshed from the view size on each finger lift, just before initConfig reads it.
     */
    private int width;
    private int height;
    private float pixsForOneSecond;
    private float pixsForOneValue;

    View view_line;
    View view_point;
    View view_label;

    /**
     * The last chosen point and item are kept between taps. If no point qualifies, the previous
     * selection is shown again.
     */
    private ItemPoint point_show;
    private Map<String, Object> item_show;

    private ArrayList<ItemPoint> arrayPoint;

    //视图画面范围内应当显示的起点日期
    private Date currentDateZero;

    //图表的横坐标范围
    private int datelineRangeType = DATELINE_RANGE_TYPE_DAY;

    //temp
    private ArrayList<Map<String, Object>> dataList;

    //默认最大值，由外部设置
    private int defaultMaxValue_Y;
    private int defaultMinValue_Y;

    //显示24小时制/AM，PM
    private Boolean showHour24 = true;

    private String unitString;

    public void setUnitString(String unitString) {
        this.unitString = unitString;
    }

    public void setHour24(Boolean showHour24) {
        this.showHour24 = showHour24;
    }

    public static final int DATELINE_RANGE_TYPE_DAY = 1001; //当日24小时，横坐标单位：小时
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007; //一周7天，横坐标单位：天
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031; //当月，横坐标单位：天
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365; //当年，横坐标单位：天

    //默认网格线数量，由外部设置
    private int defaultGridNumber_Y;
    private int defaultGridNumber_X;

    public void setCurrentDateZeroAndRangeType(final Date dateZero, int type) {
        this.datelineRangeType = type;
        this.currentDateZero = dateZero;
    }

    public void setConfig(int gridNumber_Y, int gridNumber_x, int value_max, int value_min) {

        this.defaultGridNumber_X = gridNumber_x;
        this.defaultGridNumber_Y = gridNumber_Y;
        this.defaultMaxValue_Y = value_max;
        this.defaultMinValue_Y = value_min;
    }

    /**
     * 初始化配置，v和y的映射关系，和时间X的映射关系，实际就是为了计算一些关键数据点的坐标。
     */
    public void initConfig() {
        int desiredHeight = this.height;
        int desiredWidth = this.width;

        float lineGapY = (desiredHeight / (defaultGridNumber_Y + 0.5f));
        float lineGapXSeconds = desiredWidth;
        // The same scale as in the line view.
        float gridValueHeight = (float) (defaultMaxValue_Y - defaultMinValue_Y) / defaultGridNumber_Y;

        pixsForOneValue = lineGapY / gridValueHeight;


        if (this.datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            //当日的参考尺寸是一天的时间长度，也就是86400秒
            pixsForOneSecond = lineGapXSeconds / (86400f);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            //一周的时间长度，也就是604800秒
            pixsForOneSecond = lineGapXSeconds / (604800f);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            //当月 利用日期处理类得到该月的实际天数
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(this.currentDateZero);
            int daysNumber = calendar1.getActualMaximum(Calendar.DAY_OF_MONTH);
            long second_days = daysNumber * 86400L;
            pixsForOneSecond = lineGapXSeconds / second_days;
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            //当年 利用日期处理类得到该年的总天数
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(this.currentDateZero);
            int daysNumber = calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
            long second_days = daysNumber * 86400L;
            pixsForOneSecond = lineGapXSeconds / second_days;
        }
    }

    /**
     * The layout is inflated into this view itself, and its three overlay views stay hidden until
     * a tap selects a point.
     */
    public ViewHistoryChartTouch(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater myInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        myInflater.inflate(R.layout.inkbirdchart2019_view_history_chart_touch, this, true);

        dataList = new ArrayList<>();

        //临时栏目
        this.view_line = this.findViewById(R.id.inkbirdchart2019_view_line);
        this.view_point = this.findViewById(R.id.inkbirdchart2019_view_point);
        this.view_label = this.findViewById(R.id.inkbirdchart2019_view_float_label);

        this.view_line.setVisibility(GONE);

        this.view_point.setVisibility(GONE);

        this.view_label.setVisibility(GONE);
    }


    /**
     * Only dateline and value are copied into new maps. No interval thinning is applied, so this
     * list can hold items the line view thinned out.
     */
    public void appendChartData(Map<String, Object> data) {


        ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) data.get("list");

        for (int i = 0; i < l.size(); i++) {
            Map<String, Object> item = l.get(i);
            Map<String, Object> newItem = new HashMap<>();
            newItem.put("dateline", item.get("dateline"));
            newItem.put("value", item.get("value"));
            dataList.add(newItem);
        }
    }

    /**
     * Forgets the selection and hides the overlays, so the next tap searches fresh data.
     */
    public void clearChartData() {

        dataList = new ArrayList<>();
        this.point_show = null;
        this.item_show = null;

        this.view_label.setVisibility(GONE);

        this.view_point.setVisibility(GONE);

        this.view_line.setVisibility(GONE);


    }

    /**
     * The marker line is centred on x. The dot is centred on the point, and the label is placed to
     * the right of the line with its bottom at the point. The label flips below if it would cross
     * the top edge, and to the left if it would cross the right edge. One of four backgrounds is
     * then shown to match the placement.
     */
    private void showLabelByPoint(ItemPoint point, final Map<String, Object> item) {

        if (point == null) {
            return;
        }
        Log.d(TAG, "showLabelByPoint: x " + String.valueOf(point.x));
        Log.d(TAG, "showLabelByPoint: x " + String.valueOf(point.y));
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) this.view_line.getLayoutParams();
        lineParams.leftMargin = (int) point.x - lineParams.width / 2;
        this.view_line.setLayoutParams(lineParams);
        this.view_line.setVisibility(VISIBLE);

        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) this.view_point.getLayoutParams();
        pointParams.leftMargin = (int) point.x - pointParams.width / 2;
        pointParams.topMargin = (int) point.y - pointParams.height / 2;
        this.view_point.setLayoutParams(pointParams);
        this.view_point.setVisibility(VISIBLE);

        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) this.view_label.getLayoutParams();
        labelParams.leftMargin = (int) point.x + lineParams.width;
        labelParams.topMargin = (int) point.y - labelParams.height;


        // All four backgrounds are hidden first, so only the one matching the final placement is
        // visible.
        this.findViewById(R.id.inkbirdchart2019_view_bg_right).setVisibility(GONE);
        this.findViewById(R.id.inkbirdchart2019_view_bg_left).setVisibility(GONE);
        this.findViewById(R.id.inkbirdchart2019_view_bg_right_bottom).setVisibility(GONE);
        this.findViewById(R.id.inkbirdchart2019_view_bg_left_bottom).setVisibility(GONE);
        Boolean labelOnLeft = false;
        Boolean labelBelow = false;


        // The label starts with its bottom at the point. If it would run past the top edge, it is
        // moved below the point.
        if (labelParams.topMargin < 0) {
            labelParams.topMargin = (int) point.y;
            labelBelow = true;
        }
        // Example: x 200, line width 2, label width 150 and view width 300 give 202 + 150 = 352,
        // which is more than 300. The label moves to 200 - 2 - 150 = 48.
        if (labelParams.leftMargin + labelParams.width > this.width) {
            labelParams.leftMargin = (int) point.x - lineParams.width - labelParams.width;
            labelOnLeft = true;
        }

        this.view_label.setLayoutParams(labelParams);
        this.view_label.setVisibility(VISIBLE);
        if (!labelOnLeft && !labelBelow) {
            this.findViewById(R.id.inkbirdchart2019_view_bg_right).setVisibility(VISIBLE);
        }
        if (labelOnLeft && !labelBelow) {
            this.findViewById(R.id.inkbirdchart2019_view_bg_left).setVisibility(VISIBLE);
        }
        if (!labelOnLeft && labelBelow) {
            this.findViewById(R.id.inkbirdchart2019_view_bg_right_bottom).setVisibility(VISIBLE);
        }
        if (labelOnLeft && labelBelow) {
            this.findViewById(R.id.inkbirdchart2019_view_bg_left_bottom).setVisibility(VISIBLE);
        }

        TextView tv_value = this.findViewById(R.id.inkbirdchart2019_text_value);
        TextView tv_unit = this.findViewById(R.id.inkbirdchart2019_text_unit);
        TextView tv_time = this.findViewById(R.id.inkbirdchart2019_text_time);

        // Two decimals, formatted with the default locale.
        tv_value.setText(String.format("%.2f", (float) item.get("value")));
        tv_unit.setText(this.unitString);

        // dateline is in seconds and Date takes milliseconds, hence the factor of 1000. Formatting
        // uses the default time zone.
        SimpleDateFormat formatOfDateline = new SimpleDateFormat("HH:mm");
        Date ndate = new Date((long) item.get("dateline") * 1000L);
        String readableDate = formatOfDateline.format(ndate);

        // In 12-hour mode the 24-hour text is replaced by the "hh:mm a" form.
        if (!this.showHour24) {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
            readableDate = format.format(new Date((long) item.get("dateline") * 1000L));

        }
        tv_time.setText(readableDate);


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent: " + event.getAction());
        //用户手指离开屏幕，标识点击事件生效

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }

        this.height = this.getHeight();
        this.width = this.getWidth();

        initConfig();

        float ex = event.getX();
        float ey = event.getY();
        ItemPoint tp = new ItemPoint(ex, ey); //要显示信息点


        Log.d(TAG, "onTouchEvent: X:" + ex);
        Log.d(TAG, "onTouchEvent: Y:" + ey);
        // Only points closer than the view height qualify. On a tie the earlier item wins, because
        // the check is strictly less.
        float distance = this.height;

        for (int i = 0; i < this.dataList.size(); i++) {
            Map<String, Object> item = this.dataList.get(i);
            ItemPoint p = getPointWithItemData(item);
            // Flipped the same way the line view flips its points, so distances are measured in
            // screen coordinates.
            p.y = this.height - p.y;

            //显示信息
            double d = getDistanceWithTwoPoint(tp, p); //要显示的点

            if (d < distance) {
                distance = (float) d;
                this.point_show = p;
                this.item_show = item;
            }

        }


        showLabelByPoint(this.point_show, this.item_show);

        return super.onTouchEvent(event);
    }


    public class ItemPoint {
        public float x;
        public float y;

        public ItemPoint() {

        }

        public ItemPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Same mapping as the line view's: seconds since currentDateZero for x, and value above the
     * minimum for y (not yet flipped).
     */
    public ItemPoint getPointWithItemData(final Map<String, Object> item) {


        float v = (float) item.get("value");
        long dateLineSecond = (long) item.get("dateline");
        long zeroSecond = this.currentDateZero.getTime() / 1000L;
        long deltaSeconds = dateLineSecond - zeroSecond;


        ItemPoint p = new ItemPoint();
        p.x = deltaSeconds * pixsForOneSecond;
        p.y = (v - defaultMinValue_Y) * pixsForOneValue;

        return p;
    }

    /**
     * Euclidean distance in pixels between the tap and a point.
     */
    private double getDistanceWithTwoPoint(ItemPoint p1, ItemPoint p2) {
        float a = p1.x - p2.x;
        float b = p1.y - p2.y;
        return Math.abs(Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));
    }

}
