/*
 * Draws one data series as a smooth curve over time. drawDataLine takes a map whose "list" holds
 * items with "dateline" in seconds (a Long) and "value" (a Float). For the week, month and year
 * ranges it thins that list, stores it and invalidates. onDraw rebuilds the pixel scales from the
 * view size, the grid count and the value range, then maps each item to a point with y flipped. It
 * joins each pair of neighbouring points with a cubic Bézier whose control points follow the
 * slopes around them. setCurrentDateZeroAndRangeType and setConfig must run before data is drawn,
 * because onDraw reads the start date and the counts. When auto-scroll is on, drawing ends by
 * posting the last point's x on EventBus.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valbenia.inkbirdchart2019.event.ValbeniaChart2019ScrollViewEvent;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 直接按照数据，绘制曲线
 */
public class ViewHistoryChartLine extends View {

    /**
     * The touch view declares the same four codes, so one type value can be passed to both views.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001; //当日24小时，横坐标单位：小时
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007; //一周7天，横坐标单位：天
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031; //当月，横坐标单位：天
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365; //当年，横坐标单位：天

    //默认网格线数量，由外部设置
    private int defaultGridNumber_Y;
    private int defaultGridNumber_X;

    //默认最大值，由外部设置
    private int defaultMaxValue_Y;
    private int defaultMinValue_Y;

    //图表的颜色和线的画笔粗细
    public int lineWidth = 3; //线宽
    private int color;

    //视图画面范围内应当显示的起点日期
    private Date currentDateZero;

    //画面的数据
    private Map<String, Object> chartData;

    //随着数据的变动，数据点的对应副本
    private ArrayList<ItemPoint> arrayPoint;
    /**
     * Both scales are recomputed on every onDraw and then read by getPointWithItemData.
     */
    public float pixsForOneSecond;
    public float pixsForOneValue;

    //是否需要随着绘制自动滚动到右端
    private Boolean scrollToEnd = true;

    //图表的横坐标范围
    private int datelineRangeType = DATELINE_RANGE_TYPE_DAY;


    public ViewHistoryChartLine(Context context) {
        super(context);
    }

    public ViewHistoryChartLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * No redraw is requested here. The new start date and range are used on the next draw.
     */
    public void setCurrentDateZeroAndRangeType(final Date dateZero, int type) {
        this.datelineRangeType = type;
        this.currentDateZero = dateZero;
    }

    /**
     * Unlike resetConfigAndRender, this does not invalidate.
     */
    public void setConfig(int gridNumber_Y, int gridNumber_x, int value_max, int value_min) {

        this.defaultGridNumber_X = gridNumber_x;
        this.defaultGridNumber_Y = gridNumber_Y;
        this.defaultMaxValue_Y = value_max;
        this.defaultMinValue_Y = value_min;
    }

    /**
     * 重置配置并重新绘制
     */
    public void resetConfigAndRender(int gridNumber_Y, int gridNumber_x, int value_max, int value_min) {
        this.defaultGridNumber_X = gridNumber_x;
        this.defaultGridNumber_Y = gridNumber_Y;
        this.defaultMaxValue_Y = value_max;
        this.defaultMinValue_Y = value_min;

        invalidate();
    }


    /**
     * The caller's map is changed: its "list" is replaced by the thinned list before being kept.
     */
    public void drawDataLine(Map<String, Object> map, int lineColor, Boolean autoScroll) {
        scrollToEnd = autoScroll;

        ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) map.get("list");
        // Longer ranges pass larger intervals to HistoryTool (900, 3600, 7200). The day range
        // keeps the list as given.
        if (this.datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            l = HistoryTool.filterHistoryDataWithInterval(l, 900);
        }
        if (this.datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            l = HistoryTool.filterHistoryDataWithInterval(l, 3600);
        }
        if (this.datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            l = HistoryTool.filterHistoryDataWithInterval(l, 7200);
        }

        map.put("list", l);

        this.chartData = map;
        this.color = lineColor;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //如果数据为空，才跳出
        if (chartData == null) {
            return;
        }

        float canvasHeight = this.getHeight();
        float canvasWidth = this.getWidth();

        // Example: height 450, 4 lines, max 100 and min 0 give a gap of 100 px and 25 per grid
        // step, so 4 px per value unit.
        float lineGapY = (canvasHeight / (defaultGridNumber_Y + 0.5f));
        float lineGapXSeconds = canvasWidth;
        // Float division keeps the remainder. Example: max 100, min 0 and 3 lines give 33.33.
        float gridValueHeight = (float) (defaultMaxValue_Y - defaultMinValue_Y) / defaultGridNumber_Y;

        pixsForOneValue = lineGapY / gridValueHeight;


        // Example: a width of 864 gives 0.01 px per second for a day, so an item 3600 s after the
        // start lands at x 36. For any other type code the previous scale is kept.
        if (this.datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            //当日的参考尺寸是一天的时间长度，也就是86400秒
            pixsForOneSecond = lineGapXSeconds / (86400f);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            //一周的时间长度，也就是604800秒
            pixsForOneSecond = lineGapXSeconds / (604800f);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            //当月 利用日期处理类得到该月的实际天数
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(currentDateZero);
            int daysNumber = calendar1.getActualMaximum(Calendar.DAY_OF_MONTH);
            // The 86400L literal keeps the product in long. A 30-day month gives 2592000 s across
            // the full width.
            long second_days = daysNumber * 86400L;
            pixsForOneSecond = lineGapXSeconds / second_days;
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            //当年 利用日期处理类得到该年的总天数
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(currentDateZero);
            int daysNumber = calendar1.getActualMaximum(Calendar.DAY_OF_YEAR);
            long second_days = daysNumber * 86400L;
            pixsForOneSecond = lineGapXSeconds / second_days;
        }

        this.arrayPoint = new ArrayList<>();
        //取得数据副本，并计算尺子
        ArrayList<Map<String, Object>> l = (ArrayList<Map<String, Object>>) this.chartData.get("list");
        for (int i = 0; i < l.size(); i++) {
            Map<String, Object> item = l.get(i);
            ItemPoint p = getPointWithItemData(item);

            //Y点坐标翻转
            p.y = canvasHeight - p.y;
            this.arrayPoint.add(p);
        }

        Paint paint = new Paint();
        paint.setStrokeWidth(this.lineWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.color);

        // Each pass draws the segment from the previous point lp to p. Neighbours are clamped at
        // the ends, so at i = 0 the segment has zero length.
        for (int i = 0; i < this.arrayPoint.size(); i++) {
            ItemPoint p = this.arrayPoint.get(i);

            ItemPoint np;
            if (i < this.arrayPoint.size() - 1) {
                np = this.arrayPoint.get(i + 1);
            } else {
                np = p;
            }

            ItemPoint lp;
            ItemPoint llp;
            if (i > 0) {
                lp = this.arrayPoint.get(i - 1);
                if (i > 1) {
                    llp = this.arrayPoint.get(i - 2);
                } else {
                    llp = lp;
                }
            } else {
                lp = p;
                llp = lp;
            }


            if (i == this.arrayPoint.size() - 1) {
                Log.d("s", "onDraw: ");
            }

            // The first control point lies just after lp and the second just before p, each along
            // the slope at its own end.
            ItemPoint cp_lp = getControlPointFarFromPointSelf(p, lp, llp);
            ItemPoint cp_p = getControlPointNearByPointSelf(p, np, lp);


            Path path = new Path();
            path.moveTo(lp.x, lp.y);//此点为曲线段的起点lp
            path.cubicTo(cp_lp.x, cp_lp.y, cp_p.x, cp_p.y, p.x, p.y);

            if (i == this.arrayPoint.size() - 1) {
                Log.d("s", "onDraw: ");
            }

            canvas.drawPath(path, paint);

        }

        // Only fires when at least one point exists. The event gets the last point's x and the
        // view width.
        if (this.arrayPoint.size() > 0) {
            if (this.scrollToEnd) {


                ItemPoint p = this.arrayPoint.get(this.arrayPoint.size() - 1); //触发滚动

                //滚动到最后一个数据点所在位置
                EventBus.getDefault().post(new ValbeniaChart2019ScrollViewEvent(p.x, 0, canvasWidth));
            }
        }
    }

    /**
     * A mutable x/y pair in view pixels.
     */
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
     * x is the seconds since currentDateZero times the time scale, so items before the start date
     * get a negative x. y is measured upward from defaultMinValue_Y, and callers flip it.
     */
    public ItemPoint getPointWithItemData(final Map<String, Object> item) {


        float v = (float) item.get("value");
        long dateLineSecond = (long) item.get("dateline");
        long zeroSecond = currentDateZero.getTime() / 1000L;
        long deltaSeconds = dateLineSecond - zeroSecond;


        ItemPoint p = new ItemPoint();
        p.x = deltaSeconds * pixsForOneSecond;
        p.y = (v - defaultMinValue_Y) * pixsForOneValue;

        return p;
    }

    /**
     * Returns a point a quarter of the horizontal gap past lp, on a line through lp with the
     * combined slope of the two segments either side of lp. A neighbour exactly at (0,0) is taken
     * as absent, and p or lp is returned instead. Example: llp(0,300), lp(100,200), p(200,100)
     * give slopes -1 and -1, so the result is (125,175).
     */
    private ItemPoint getControlPointFarFromPointSelf(ItemPoint p, ItemPoint lp, ItemPoint llp) {
        if (lp.x == 0 && lp.y == 0) {
            return p;
        }
        if (llp.x == 0 && llp.y == 0) {
            return lp;
        }

        float k_lp = 0;
        if (lp.x - llp.x != 0) {
            k_lp = (lp.y - llp.y) / (lp.x - llp.x);
        }

        float k_p = 0;
        if (p.x - lp.x != 0) {
            k_p = (p.y - lp.y) / (p.x - lp.x);
        }

        float k = getMarkLineSlopeWithTwoSlope(k_lp, k_p);
        ItemPoint marklineP_lp_p = centerPoint(lp, p);
        ItemPoint marklineP_t = centerPoint(lp, marklineP_lp_p);

        //利用前后两段的斜率重新计算一个控制点
        float cp_x = lp.x + Math.abs(lp.x - p.x) / 4;
        float cp_y = k * cp_x - k * lp.x + lp.y;

        return new ItemPoint(cp_x, cp_y);
    }


    /**
     * The mirror of the far control point: it lies a quarter of the gap before p, on a line
     * through p. Example: lp(100,200), p(200,100), np(300,150) give slopes -1 and 0.5. Their signs
     * differ, so the slope is 0 and the result is (175,100).
     */
    private ItemPoint getControlPointNearByPointSelf(ItemPoint p, ItemPoint np, ItemPoint lp) {

        if (lp.x == 0 && lp.y == 0) {
            return p;
        }
        if (np.x == 0 && np.y == 0) {
            return p;
        }

        float k_lp = 0;
        if (lp.x - p.x != 0) {
            k_lp = (lp.y - p.y) / (lp.x - p.x);
        }

        float k_np = 0;
        if (p.x - np.x != 0) {
            k_np = (p.y - np.y) / (p.x - np.x);
        }


        float k = getMarkLineSlopeWithTwoSlope(k_lp, k_np);

        //利用前后两段的斜率重新计算一个控制点
        float cp_x = p.x - Math.abs(p.x - lp.x) / 4;
        float cp_y = k * cp_x - k * p.x + p.y;

        return new ItemPoint(cp_x, cp_y);
    }


    private double getDistanceWithTwoPoint(ItemPoint p1, ItemPoint p2) {
        float a = p1.x - p2.x;
        float b = p1.y - p2.y;
        return Math.abs(Math.sqrt(Math.pow(a, 2) + Math.pow(b, 2)));
    }

    private ItemPoint centerPoint(ItemPoint p1, ItemPoint p2) {
        ItemPoint p = new ItemPoint();
        float x = (p1.x + p2.x) / 2;
        float y = (p1.y + p2.y) / 2;
        p.x = x;
        p.y = y;

        return p;
    }

    /**
     * Zero is returned when either slope is zero or when they have opposite signs.
     * Otherwise the average is returned.
     */
    private float getMarkLineSlopeWithTwoSlope(float k1, float k2) {
        // A zero slope at a peak or valley makes the curve's tangent there horizontal.
        if (k1 == 0 || k2 == 0) return 0;

        if (k1 > 0 & k2 < 0) return 0;
        if (k1 < 0 & k2 > 0) return 0;

        return (k1 + k2) / 2;

    }

}
