/*
 * Draws a scrollable time-series chart of sampled values on a square canvas, with a grid, a smooth
 * line that breaks across gaps, a tap-selected value box and two slider bars that re-scale the
 * axes. setValue loads a map of readings, converts them with 1.8x+32 unless the unit is "℃",
 * builds X labels for a day, week or month range and six Y ticks, then requests layout. onLayout
 * derives the origin, tick spacing and scroll limits, and onDraw paints axes, line and sliders in
 * that order. Drags, flings and slider moves all shift the shared xInit and yInit, the screen
 * position of the first X tick and of the lowest Y tick, and then redraw.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.lib.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A value v at time t is drawn at x = xInit + (t - begin) * xInterval / timeInterval and y = yInit
 * - (v - yValue[0]) / tick step * yInterval, so every scroll only has to change xInit or yInit.
 */
public class HistoryTrendView extends View {
    /**
     * 背景颜色
     */
    private int bgcolor = 0xFFF7F7F7;
    /**
     * XY坐标轴颜色
     */
    private int xylinecolor = 0xFFE6E6E6;
    /**
     * XY坐标轴线宽
     */
    private int xylinewidth = dpToPx(1);
    /**
     * XY坐标文字颜色
     */
    private int xytextcolor = 0xFF9E9E9F;
    /**
     * XY坐标文字大小
     */
    private int xytextsize = spToPx(10);
    /**
     * 最高值线的颜色
     */
    private int maxlinecolor = 0xFFFFDED1;
    /**
     * 最高值线的宽度
     */
    private int maxlinewidth = dpToPx(1);
    /**
     * 最低值线的颜色
     */
    private int minlinecolor = 0xFFD1EAFF;
    /**
     * 最低值线的宽度
     */
    private int minlinewidth = dpToPx(1);
    /**
     * 折线选中的线宽
     */
    private int selectlinewidth = dpToPx(2);
    /**
     * 折线的线宽
     */
    private int datalinewidth = dpToPx(2);
    /**
     * 滑块间隔
     */
    private int slideInterval = dpToPx(10);
    /**
     * Thickness of both slider tracks; slideBarSize is the side of the square thumb and also the
     * margin kept free on the left and bottom for the tracks.
     */
    private int slideHeight = dpToPx(10);
    private int slideBarSize = dpToPx(25);
    /**
     * Thumb offsets along their tracks: xSlideLength runs right from xOri within 0..slideWidth,
     * ySlideLength runs up from yOri within 0..yOri - slideBarSize / 2.
     */
    private float xSlideLength = 0;
    private float ySlideLength = 0;
    /**
     * X轴滑块可滑动的长度
     */
    private int slideWidth;
    /**
     * y轴上空出来的高度
     */
    private int yOverLength = dpToPx(20);
    /**
     * y轴刻度文字距y轴的右边距
     */
    private int yOffTextLength = dpToPx(4);
    /**
     * x轴刻度文字距x轴的移动
     */
    private int xOffTextLength = dpToPx(10);
    /**
     * x轴刻度的间距
     */
    private int xInterval = dpToPx(60);
    /**
     * y轴刻度的间距
     */
    private int yInterval = dpToPx(80);
    /**
     * y轴刻度上的高低温度值
     */
    private int high, low;
    /**
     * X轴方向刻度值
     */
    private List<String> xValue = new ArrayList<>();
    /**
     * Y轴方向刻度值
     */
    private List<Double> yValue = new ArrayList<>();
    /**
     * 折线温度值
     */
    private TreeMap<Long, Double> values = new TreeMap<>();
    /**
     * Sorted copy of the keys of values, so samples can be reached by position; selectIndex is an
     * index into this list.
     */
    private List<Long> keys = new ArrayList<>();
    /**
     * 温度单位
     */
    private String unit = "";
    /**
     * 小时的毫秒数
     */
    private long hourMs = 1 * 60 * 60 * 1000;
    /**
     * 两个点的间距超过该值断开折线
     */
    private long disInterval;
    /**
     * 控件的宽度
     */
    private int width;
    /**
     * 控件的高度
     */
    private int height;
    /**
     * 原点的X坐标
     */
    private int xOri;
    /**
     * 原点的Y坐标
     */
    private int yOri;
    /**
     * X方向第一个点的初始坐标
     */
    private float xInit, maxXInit, minXInit;
    /**
     * Y方向第一个点的初始坐标
     */
    private float yInit, maxYInit, minYInit;
    /**
     * 刻度坐标的高低温差
     */
    private double step;
    /**
     * 间隔时间
     */
    private long timeInterval;
    /**
     * 断开折线的时间间隔
     */
    private long offInterval;
    /**
     * X轴起始时间
     */
    private long begin;

    /**
     * X轴可选的刻度间隔(分钟)
     */
    private int intervalMins[] = {5, 10, 15, 20, 30, 60, 120, 180, 240};
    /**
     * 当前X轴刻度间隔(分钟)
     */
    private int intervalMin;

    /**
     * 刻度的字体列宽高
     */
    private Rect xValueRect;
    /**
     * X轴的时间范围类型
     */
    private int datelineRangeType;
    /**
     * Values for datelineRangeType: DAY gives adjustable minute ticks over 24 hours, WEEK gives
     * two ticks per day and MONTH one tick per day.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;

    /**
     * 点击事件的起始坐标
     */
    private float clickStartX, clickStartY;
    /**
     * 选中点浮动框的背景图片
     */
    private Bitmap selectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_bg);
    /**
     * Shown with the floating box below-right of the point or above-left of it; selectBg is used
     * for the other two placements.
     */
    private Bitmap leftSelectBg = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_graph_select_left_bg);
    /**
     * 折线上的点集合
     **/
    private List<PointF> dataPoints = new ArrayList<>();
    /**
     * 折线的贝塞尔控制点集合
     */
    private List<ControlPoint> controlPoints = new ArrayList<>();
    /**
     * 画笔
     */
    private Paint xyPaint, xyTextPaint, maxPaint, minPaint, slidePaint, slideTextPaint, linePaint;
    /**
     * Plain paint used only to draw the floating box bitmaps.
     */
    private Paint bgPaint;
    private Paint selectPaint, selectTextPaint;
    /**
     * Runs fling animations; computeScroll copies its position into xInit and yInit.
     */
    private OverScroller scroller;
    /**
     * One drawable serves as the thumb of both sliders; drawSlide resets its bounds before each
     * draw.
     */
    private GradientDrawable slideBar;
    private GestureDetector gestureDetector;

    /**
     * 滑动X轴刻度时保持的时间点
     */
    private long time = 0;

    /**
     * yStep is the Y tick spacing picked by the left slider and stays 0 until that slider is first
     * dragged; yOffset is the value kept 3.5 ticks above the X axis when the Y ticks are rebuilt.
     */
    private double yStep = 0;
    private double yOffset = 0;

    /**
     * 点击刻度处的下标
     */
    private int selectIndex = -1;
    /**
     * 点击刻度处是否显示相关信息
     */
    private boolean isShow = false;
    /**
     * Screen size in pixels, read once in the constructor; onMeasure uses only the width.
     */
    private int displayWidth, displayHeight;
    /**
     * Set by every onLayout and cleared by the first onDraw after it, so the jump to the newest
     * sample happens once per layout.
     */
    boolean isFirst;

    public HistoryTrendView(Context context) {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    public HistoryTrendView(Context context, AttributeSet attrs) {
        // Delegates to the full constructor with default style 0.
        this(context, attrs, 0);
    }

    public HistoryTrendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view renders into a software layer, so every onDraw, including the layer and CLEAR
        // work in drawBrokenLine, runs on the CPU.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Screen metrics are read here because onMeasure sizes the view from the display, not from
        // its parent.
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        initPaint();
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new ChartGestureListener());
        // The cast needs the drawable resource to inflate as a GradientDrawable; any other
        // drawable type throws ClassCastException here.
        slideBar = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_trend_chart_slidebar);
    }

    /**
     * linePaint gets no colour here because drawBrokenLine sets its style and colour at the start
     * of every frame; selectPaint and selectTextPaint are also re-coloured as they are used.
     */
    private void initPaint() {
        xyPaint = new Paint();
        xyPaint.setAntiAlias(true);
        xyPaint.setStrokeWidth(xylinewidth);
        xyPaint.setStrokeCap(Paint.Cap.ROUND);
        xyPaint.setColor(xylinecolor);

        xyTextPaint = new Paint();
        xyTextPaint.setAntiAlias(true);
        xyTextPaint.setTextSize(xytextsize);
        xyTextPaint.setStrokeCap(Paint.Cap.ROUND);
        xyTextPaint.setColor(xytextcolor);
        xyTextPaint.setStyle(Paint.Style.FILL);

        maxPaint = new Paint();
        maxPaint.setAntiAlias(true);
        maxPaint.setStrokeWidth(maxlinewidth);
        maxPaint.setStrokeCap(Paint.Cap.ROUND);
        maxPaint.setColor(maxlinecolor);

        minPaint = new Paint();
        minPaint.setAntiAlias(true);
        minPaint.setStrokeWidth(minlinewidth);
        minPaint.setStrokeCap(Paint.Cap.ROUND);
        minPaint.setColor(minlinecolor);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(datalinewidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);

        selectPaint = new Paint();
        selectPaint.setAntiAlias(true);
        selectPaint.setStrokeWidth(selectlinewidth);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setColor(Color.WHITE);

        selectTextPaint = new Paint();
        selectTextPaint.setAntiAlias(true);
        selectTextPaint.setTextSize(xytextsize);
        selectTextPaint.setStrokeCap(Paint.Cap.ROUND);
        selectTextPaint.setColor(Color.BLACK);
        selectTextPaint.setStyle(Paint.Style.FILL);

        slidePaint = new Paint();
        slidePaint.setAntiAlias(true);
        slidePaint.setStrokeWidth(xylinewidth);
        slidePaint.setStrokeCap(Paint.Cap.ROUND);
        slidePaint.setColor(xylinecolor);
        slidePaint.setStyle(Paint.Style.FILL);

        slideTextPaint = new Paint();
        slideTextPaint.setAntiAlias(true);
        slideTextPaint.setTextSize(xytextsize);
        slideTextPaint.setStrokeCap(Paint.Cap.ROUND);
        slideTextPaint.setColor(xytextcolor);
        slideTextPaint.setStyle(Paint.Style.FILL);

        bgPaint = new Paint();
    }

    /**
     * Measure specs are ignored: the view is always a square whose side is the screen width minus
     * 30dp, for example 1080 - 90 = 990px at density 3.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(displayWidth - dpToPx(30), displayWidth - dpToPx(30));
    }

    /**
     * Axis origin and slider size are recomputed only when the bounds change; the tick spacing and
     * scroll limits after the if block are reset on every layout, including the one that setValue
     * requests.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            width = getWidth();
            height = getHeight();
            // The Y label column is at least as wide as "00000", even when every tick label is
            // narrower.
            float maxWidth = getTextBounds("00000", xyTextPaint).width();
            //计算Y坐标轴可用显示的区域
            for (int i = 0; i < yValue.size(); i++) {
                Rect rect = getTextBounds(yValue.get(i) + "", xyTextPaint);
                if (rect.width() > maxWidth)
                    maxWidth = rect.width();
            }
            // xOri leaves room, from the left, for the vertical slider, the widest Y label, the
            // label gap and the axis line.
            xOri = (int) (maxWidth + xylinewidth + yOffTextLength + slideBarSize);
            // xValueRect ends up as the widest X label, with the width of "000" as its lower
            // bound.
            xValueRect = getTextBounds("000", xyTextPaint);
            float maxHeight = xValueRect.height();
            for (int x = 0; x < xValue.size(); x++) {
                Rect textRect = getTextBounds(xValue.get(x) + "", xyTextPaint);
                if (textRect.height() > maxHeight) {
                    maxHeight = textRect.height();
                }
                if (textRect.width() > xValueRect.width()) {
                    xValueRect = textRect;
                }
            }
            // yOri leaves room, from the bottom, for the horizontal slider, a gap, the label
            // offset, the tallest X label and the axis line.
            yOri = (int) (height - maxHeight - xylinewidth - xOffTextLength - slideBarSize - slideInterval);
            // Track length for the X thumb, from xOri to half a thumb before the right edge.
            slideWidth = (width - slideBarSize / 2 - xOri);
        }
        // Y ticks share the height between yOri and yOverLength; 6 ticks on 500px give 5 gaps of
        // 100px. With exactly one tick this integer division divides by zero.
        yInterval = (yOri - yOverLength) / (yValue.size() - 1);
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            // Day mode fits 6 tick gaps into the plot width, so 7 labels show at once; disInterval
            // is the break gap in pixels plus 1, e.g. 30 offset minutes over 5-minute ticks gives
            // 6 * xInterval + 1.
            xInterval = (width - xOri) / (7 - 1);
            disInterval = offInterval * xInterval / timeInterval + 1;
        }
        // The horizontal scroll starts at the Y axis; minXInit is the smallest xInit, at which the
        // end of the last tick gap meets the right edge.
        xInit = xOri;
        maxXInit = xInit;
        minXInit = width - xInterval * xValue.size();

        //计算Y方向可滚动的范围
        yInit = yOri;
        maxYInit = yInit;
        minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;
        isFirst = true;
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Axes go first, then the line layer over them, then the sliders on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawXY(canvas);
        drawBrokenLine(canvas);
        drawSlide(canvas);
        //首次绘制时滚动到最后一个数据点附近
        if (begin != 0 && isFirst && !keys.isEmpty()) {
            isFirst = false;
            long disTime = keys.get(keys.size() - 1) - begin;
            // disTime * xInterval / timeInterval is long division, so the pixel offset is
            // truncated before it goes through the string into a float.
            xInit = xInit - Float.valueOf(disTime * xInterval / timeInterval + "") + 2 * xInterval;
            if (xInit < minXInit) {
                xInit = minXInit;
            } else if (xInit > maxXInit) {
                xInit = maxXInit;
            }
            // A second frame is needed because this frame was already drawn with the old xInit;
            // isFirst is cleared so it does not repeat.
            invalidate();
        }
    }

    /**
     * Paints the bottom track only in day mode, with "+" at its left end and "—" at its right; the
     * left track always runs from half a thumb below the top down to yOri.
     */
    private void drawSlide(Canvas canvas) {
        Rect textRect = getTextBounds("+", slideTextPaint);
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            canvas.drawRect(new RectF(xOri, height - slideBarSize / 2 - slideHeight / 2, width - slideBarSize / 2, height - slideBarSize / 2 + slideHeight / 2), slidePaint);
            canvas.drawText("+", 0, 1, xOri + textRect.width() / 2, height - slideBarSize / 2 - slideHeight / 2 + textRect.height() * 3 / 2, slideTextPaint);
            canvas.drawText("—", 0, 1, width - slideBarSize / 2 - 2 * textRect.width(), height - slideBarSize / 2 - slideHeight / 2 + textRect.height() * 3 / 2, slideTextPaint);
            // The X thumb is centred on xOri + xSlideLength.
            slideBar.setBounds(new Rect((int) (xOri - slideBarSize / 2 + xSlideLength), height - slideBarSize, (int) (xOri + slideBarSize / 2 + xSlideLength), height));
            slideBar.draw(canvas);
        }
        // All halvings of slideBarSize and slideHeight are integer divisions, so odd pixel sizes
        // lose half a pixel.
        canvas.drawRect(new RectF(slideBarSize / 2 - slideHeight / 2, slideBarSize / 2, slideBarSize / 2 + slideHeight / 2, yOri), slidePaint);
        canvas.drawText("+", 0, 1, slideBarSize / 2 - textRect.width() / 2, slideBarSize / 2 + textRect.height() * 3 / 2, slideTextPaint);
        canvas.drawText("—", 0, 1, slideBarSize / 2 - textRect.width() / 2 - dpToPx(1), yOri - textRect.height() / 2, slideTextPaint);
        // The Y thumb is centred on yOri - ySlideLength, so it climbs as ySlideLength grows.
        slideBar.setBounds(new Rect(0, (int) (yOri - slideBarSize / 2 - ySlideLength), slideBarSize, (int) (yOri + slideBarSize / 2 - ySlideLength)));
        slideBar.draw(canvas);
    }

    /**
     * 绘制坐标轴
     */
    private void drawXY(Canvas canvas) {
        //Y轴
        canvas.drawLine(xOri - xylinewidth / 2, yOri, xOri - xylinewidth / 2, yInit - yInterval * (yValue.size() - 1) - yOverLength, xyPaint);
        // Colour is reset because xyTextPaint is shared with layout text measuring.
        xyTextPaint.setColor(xytextcolor);
        for (int i = 0; i < yValue.size(); i++) {
            float distance = yInit - yInterval * i;
            // Ticks pushed below the X axis by vertical scrolling are skipped entirely; the
            // horizontal grid line reaches the end of the last X tick gap.
            if (distance <= yOri) {
                //绘制坐标轴横线
                canvas.drawLine(xOri + xylinewidth, distance + xylinewidth / 2, xInit + xInterval * xValue.size(),
                        distance + xylinewidth / 2, xyPaint);
                //绘制坐标点文本
                String text = yValue.get(i) + "";
                Rect rect = getTextBounds(text, xyTextPaint);
                // Y labels are right-aligned against the axis and centred vertically on their grid
                // line.
                canvas.drawText(text, 0, text.length(), xOri - xylinewidth - yOffTextLength - rect.width(), distance + rect.height() / 2, xyTextPaint);
            }
        }
        //X轴
        canvas.drawLine(xOri, yOri + xylinewidth / 2, xInit + xInterval * xValue.size(), yOri + xylinewidth / 2, xyPaint);
        for (int i = 0; i < xValue.size(); i++) {
            //绘制坐标轴竖线
            float distance = xInit + xInterval * i;
            // Ticks scrolled left of the Y axis are skipped, so their lines and labels never cover
            // the Y labels.
            if (distance >= xOri) {
                // Vertical grid lines reach the top tick plus yOverLength.
                canvas.drawLine(distance, yOri, distance, yInit - yInterval * (yValue.size() - 1) - yOverLength, xyPaint);

                //绘制坐标点文本
                String text = xValue.get(i);
                Rect rect = getTextBounds(text, xyTextPaint);
                // X labels are centred under their tick and placed below the axis after
                // xOffTextLength.
                canvas.drawText(text, 0, text.length(), distance - rect.width() / 2, yOri + xylinewidth + xOffTextLength + rect.height(), xyTextPaint);
            }
        }
    }

    /**
     * Rebuilds the screen points on every frame from the current xInit and yInit, so scrolling
     * never needs to touch the stored data.
     */
    private void initPoint() {
        dataPoints.clear();
        long pointTime = 0;
        //画线以及描点,X坐标为时间轴
        for (int i = 0; i < values.size(); i++) {
            // Thins the samples: in day mode a sample is kept only if it is at least a fifth of a
            // tick after the last kept one (1 minute on 5-minute ticks), otherwise at least one
            // hour after; pointTime starts at 0, so the first sample is always kept.
            if (datelineRangeType == DATELINE_RANGE_TYPE_DAY && (keys.get(i) - pointTime) >= timeInterval / 5 || (datelineRangeType != DATELINE_RANGE_TYPE_DAY && (keys.get(i) - pointTime) >= hourMs)) {
                pointTime = keys.get(i);
                long disTime = keys.get(i) - begin;
                float x = xInit + Float.valueOf(disTime * xInterval / timeInterval + "");
                // The Y offset is measured in tick steps taken from the first two ticks, so yValue
                // needs at least two entries; e.g. ticks 20, 22, value 23 and yInterval 100 give
                // 150px above yInit.
                float y = yInit - Float.valueOf(yInterval * (values.get(keys.get(i)) - yValue.get(0)) / (yValue.get(1) - yValue.get(0)) + "");
                dataPoints.add(new PointF(x, y));
            }
        }
        controlPoints.clear();
        // drawBrokenLine reads dataPoints and controlPoints with the same index, so it expects one
        // ControlPoint per kept point.
        controlPoints.addAll(ControlPoint.getControlPointList(dataPoints));
    }

    /**
     * 绘制折线
     */
    private void drawBrokenLine(Canvas canvas) {
        // Draws into a separate layer bounded at yOri, so the line and floating box cannot spill
        // below the X axis; the layer also lets the CLEAR step below erase only this layer.
        int saveCount = canvas.saveLayer(0, 0, width, yOri, null, Canvas.ALL_SAVE_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        // Style and colour are set again because the end of the previous frame left linePaint as a
        // FILL paint in the background colour.
        linePaint.setColor(Color.parseColor("#2EE0E2"));
        initPoint();
        //用三次贝塞尔曲线连接各点
        Path path = new Path();
        if (dataPoints.size() > 1) {
            path.moveTo(dataPoints.get(0).x, dataPoints.get(0).y);
            for (int i = 0; i < controlPoints.size() - 1; i++) {
                // Consecutive points further apart than disInterval pixels are joined by a moveTo
                // instead of a curve, leaving a visible gap across missing data.
                if (Math.abs((int) dataPoints.get(i + 1).x - (int) dataPoints.get(i).x) > disInterval) {
                    path.moveTo(dataPoints.get(i + 1).x, dataPoints.get(i + 1).y);
                } else {
                    // Each segment uses the outgoing control point of point i and the incoming
                    // control point of point i + 1.
                    path.cubicTo(controlPoints.get(i).getConPoint2().x, controlPoints.get(i).getConPoint2().y,
                            controlPoints.get(i + 1).getConPoint1().x, controlPoints.get(i + 1).getConPoint1().y,
                            dataPoints.get(i + 1).x, dataPoints.get(i + 1).y);
                }
            }
            canvas.drawPath(path, linePaint);
        } else if (dataPoints.size() == 1) {
            //折线只有一个点的时候单独绘制
            canvas.drawCircle(dataPoints.get(0).x, dataPoints.get(0).y, dpToPx(1), linePaint);
        }
        //单独绘制点击的点的浮动框
        drawBox(canvas);
        //抠掉多余的线条
        linePaint.setStyle(Paint.Style.FILL);
        // With the CLEAR mode the colour has no effect: this rect erases everything in the layer
        // left of the Y axis, hiding line parts scrolled past it.
        linePaint.setColor(bgcolor);
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(new RectF(0, 0, xOri, height), linePaint);
        // The xfermode must be removed, or the next frame's line would be drawn in CLEAR mode and
        // erase itself.
        linePaint.setXfermode(null);
        // Composites the layer onto the canvas under the sliders drawn next.
        canvas.restoreToCount(saveCount);
    }

    /**
     * 单独绘制点击的点的浮动框
     */
    private void drawBox(Canvas canvas) {
        // Positions are recomputed for every sample but only the one at selectIndex is drawn; the
        // time label uses the device's default time zone.
        if (isShow) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            if (keys.size() == 0) {
                return;
            }
            for (int i = 0; i < values.size(); i++) {
                long disTime = keys.get(i) - begin;
                float x = xInit + Float.valueOf(disTime * xInterval / timeInterval + "");
                float y = yInit - Float.valueOf(yInterval * (values.get(keys.get(i)) - yValue.get(0)) / (yValue.get(1) - yValue.get(0)) + "");
                if (selectIndex == i) {
                    drawFloatTextBox(canvas, x, y, sdf.format(new Date(keys.get(i))), values.get(keys.get(i)));
                }
            }
        }
    }

    /**
     * Draws a white guide line from the X axis to the top tick, a white dot ringed in grey, and a
     * bitmap box with the value to one decimal plus unit over the time.
     */
    private void drawFloatTextBox(Canvas canvas, float x, float y, String s, double value) {
        selectPaint.setColor(Color.WHITE);
        selectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x, yOri, x, yInit - yInterval * (yValue.size() - 1), selectPaint);
        selectPaint.setColor(Color.WHITE);
        selectPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, dpToPx(4), selectPaint);
        selectPaint.setColor(xytextcolor);
        selectPaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(x, y, dpToPx(2), selectPaint);

        // This local height is the box bitmap's height and hides the view's height field for the
        // rest of the method.
        int height = selectBg.getHeight();
        //判断弹出框是否需要向上偏移
        if (value < yValue.get(yValue.size() - 2)) {
            Rect rect = getTextBounds("0", selectTextPaint);
            // Points more than one tick width from the right edge get the box on their right;
            // closer ones get it on their left.
            if (x < width - xInterval) {
                canvas.drawBitmap(selectBg, x + dpToPx(5), y - height + dpToPx(5), bgPaint);
                selectTextPaint.setColor(Color.BLACK);
                // Text starts 8dp plus two digit widths from the point so it sits inside the
                // bitmap.
                canvas.drawText(String.format(Locale.ENGLISH, "%.1f", value) + unit, x + dpToPx(8) + rect.width() * 2, y - height / 2, selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(s, x + dpToPx(8) + rect.width() * 2, y - height / 2 + rect.height() * 3 / 2, selectTextPaint);
            } else {
                canvas.drawBitmap(leftSelectBg, x - dpToPx(5) - leftSelectBg.getWidth(), y - height + dpToPx(5), bgPaint);
                selectTextPaint.setColor(Color.BLACK);
                canvas.drawText(String.format(Locale.ENGLISH, "%.1f", value) + unit, x - dpToPx(8) - rect.width() * 2 - leftSelectBg.getWidth() / 2, y - height / 2, selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(s, x - dpToPx(8) - rect.width() * 2 - leftSelectBg.getWidth() / 2, y - height / 2 + rect.height() * 3 / 2, selectTextPaint);
            }
        } else {
            Rect rect = getTextBounds("0", selectTextPaint);
            if (x < width - xInterval) {
                // Box below the point: the bitmap top starts 5dp above y.
                canvas.drawBitmap(leftSelectBg, x + dpToPx(5), y - dpToPx(5), bgPaint);
                selectTextPaint.setColor(Color.BLACK);
                canvas.drawText(String.format(Locale.ENGLISH, "%.1f", value) + " " + unit, x + dpToPx(8) + rect.width() * 2, y + height / 2 - dpToPx(10), selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(s, x + dpToPx(8) + rect.width() * 2, y + height / 2 + rect.height() * 3 / 2 - dpToPx(10), selectTextPaint);
            } else {
                canvas.drawBitmap(selectBg, x - dpToPx(5) - leftSelectBg.getWidth(), y - dpToPx(5), bgPaint);
                selectTextPaint.setColor(Color.BLACK);
                canvas.drawText(String.format(Locale.ENGLISH, "%.1f", value) + " " + unit, x - dpToPx(8) - rect.width() * 2 - leftSelectBg.getWidth() / 2, y + height / 2 - dpToPx(10), selectTextPaint);
                selectTextPaint.setColor(xytextcolor);
                canvas.drawText(s, x - dpToPx(8) - rect.width() * 2 - leftSelectBg.getWidth() / 2, y + height / 2 + rect.height() * 3 / 2 - dpToPx(10), selectTextPaint);
            }
        }
    }

    /**
     * Where the press began decides the meaning of a move: the bottom strip drives the X slider,
     * the left strip drives the Y slider, anywhere else goes to the gesture detector as a chart
     * scroll.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clickStartX = event.getX();
                clickStartY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Bottom strip: right of half a thumb before xOri and below the X axis; outside
                // day mode a press here falls through to the left-strip check.
                if (clickStartX > xOri - slideBarSize / 2 && clickStartX < width && clickStartY > yOri && clickStartY < height) {
                    if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
                        xSlideLength = event.getX() - xOri;
                        if (xSlideLength < 0) {
                            xSlideLength = 0;
                        } else if (xSlideLength > slideWidth) {
                            xSlideLength = slideWidth;
                        }
                        // The track is cut into intervalMins.length - 1 = 8 equal parts; e.g.
                        // slideWidth 800 gives 100px each, so xSlideLength 250 picks index 2 (15
                        // minutes) and 800 picks index 8 (240 minutes).
                        float step = slideWidth / (intervalMins.length - 1);
                        intervalMin = intervalMins[(int) (xSlideLength / step)];
                        initXValueList();
                        // The anchor time is computed from the current xInit with the newly chosen
                        // timeInterval and then kept across moves, and across later slider drags,
                        // until a move that neither slider handles clears it.
                        if (time == 0) {
                            //time为0时根据当前X轴位置计算对应的时间
                            time = (long) ((xOri - xInit + 2 * xInterval) * timeInterval / xInterval) + begin;
                        }
                        // The tick count depends on intervalMin, so the left scroll limit is
                        // recomputed before xInit is placed so that time sits two ticks right of
                        // the axis.
                        minXInit = width - xInterval * xValue.size();
                        xInit = xOri;
                        maxXInit = xInit;
                        xInit = maxXInit - Float.valueOf((time - begin) * xInterval / timeInterval + "") + 2 * xInterval;
                        if (xInit < minXInit) {
                            xInit = minXInit;
                        } else if (xInit > maxXInit) {
                            xInit = maxXInit;
                        }
                        invalidate();
                        // Returning here keeps the gesture detector from also scrolling the chart
                        // during a slider drag.
                        return true;
                    }
                }
                // Left strip: left of the Y axis and above the X axis plus half a thumb.
                if (clickStartX > 0 && clickStartX < xOri && clickStartY > 0 && clickStartY < yOri + slideBarSize / 2) {
                    // Thumb offset grows as the finger moves up, clamped between yOri and the top
                    // of the track.
                    ySlideLength = yOri - event.getY();
                    if (ySlideLength < 0) {
                        ySlideLength = 0;
                    } else if (ySlideLength > yOri - slideBarSize / 2) {
                        ySlideLength = yOri - slideBarSize / 2;
                    }
                    // The base step from setValue sets the resolution: below 10 the track is cut
                    // into step/0.1 parts of 0.1 each, else into whole units; e.g. step 2 over
                    // 600px gives 30px parts, so 95px yields 2 - 0.3 = 1.7.
                    if (step < 10) {
                        double step = (yOri - slideBarSize / 2) / (this.step / 0.1);
                        yStep = this.step - Math.floor(ySlideLength / step) * 0.1;
                    } else {
                        double step = (yOri - slideBarSize / 2) / this.step;
                        yStep = this.step - Math.floor(ySlideLength / step);
                    }
                    // yStep stays between one resolution unit and the base step, so the thumb at
                    // the bottom restores the base spacing.
                    if (yStep < (this.step < 10 ? 0.1 : 1)) {
                        yStep = this.step < 10 ? 0.1 : 1;
                    } else if (yStep > this.step) {
                        yStep = this.step;
                    }
                    // Ticks run from low in yStep increments up to high, rounded to one decimal;
                    // e.g. low 20, high 30, yStep 1.7 gives 5 + 1 ticks, 20 to 28.5.
                    int yValueCount = (int) (Math.floor((high - low) / yStep));
                    yValue.clear();
                    for (int i = 0; i < yValueCount + 1; i++) {
                        double tickValue = low + (i * yStep);
                        yValue.add(Double.valueOf(String.format(Locale.ENGLISH, "%.1f", tickValue)));
                    }
                    // yInterval is unchanged, so more ticks make the grid taller than the plot and
                    // open up vertical scrolling.
                    yInit = yOri;
                    maxYInit = yInit;
                    //计算Y方向可滚动的范围
                    minYInit = height - yInterval * (yValue.size() - 1) - yOverLength;
                    if (yOffset == 0) {
                        // The first slider drag centres on the middle of the tick range.
                        yOffset = (high + low) / 2d;
                    }
                    // Places yOffset 3.5 ticks above the X axis; e.g. yOffset 25, lowest tick 20,
                    // yStep 1 gives yInit = yOri + 1.5 * yInterval, then clamped to the scroll
                    // range.
                    yInit += Float.valueOf(((yOffset - yValue.get(0)) / yStep - 3.5) * yInterval + "");
                    if (yInit < maxYInit) {
                        yInit = maxYInit;
                    } else if (yInit > height - minYInit) {
                        yInit = height - minYInit;
                    }
                    invalidate();
                    return true;
                }

                if (yStep != 0) {
                    // Reverses the placement above, so the value now 3.5 ticks above the X axis is
                    // kept for the next Y slider drag.
                    yOffset = low + (((yInit - yOri) / yInterval) + 3.5) * yStep;
                }
                time = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Only horizontal travel under 5px is checked, so a vertical drag that ends near
                // its start still counts as a tap.
                if (Math.abs(event.getX() - clickStartX) < 5) {
                    clickAction(event);
                }
                break;

        }
        // Every event that reached here also goes to the detector, which scrolls and flings the
        // chart.
        gestureDetector.onTouchEvent(event);
        //返回true才能持续收到后续触摸事件
        return true;
    }

    /**
     * While a fling runs, the scroller's position replaces xInit and yInit and another animation
     * frame is requested.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            xInit = scroller.getCurrX();
            yInit = scroller.getCurrY();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Gesture callbacks for chart scrolling and flinging; they use the same limits as the slider
     * code, with yInit only able to move down from yOri.
     */
    public class ChartGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling; the return value is not used, as onTouchEvent
            // always returns true.
            scroller.abortAnimation();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous position minus the current one, so dragging right makes it
            // negative and moves the chart right.
            xInit -= distanceX;
            yInit -= distanceY;
            if (xInit < minXInit) {
                xInit = minXInit;
            } else if (xInit > maxXInit) {
                xInit = maxXInit;
            }
            if (yInit < maxYInit) {
                yInit = maxYInit;
            } else if (yInit > height - minYInit) {
                yInit = height - minYInit;
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings use the same bounds as onScroll, cast to int for OverScroller.
            scroller.fling((int) xInit, (int) yInit, (int) velocityX, (int) velocityY, (int) minXInit, (int) maxXInit, (int) maxYInit, (int) (height - minYInit));
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    /**
     * Applies the same thinning as initPoint, so only drawn points can be hit, and compares only x
     * within one tenth of a tick, e.g. ±15px for 150px ticks; the first hit wins.
     */
    private void clickAction(MotionEvent event) {
        float x = event.getX();
        long pointTime = 0;
        for (int i = 0; i < values.size(); i++) {
            if (datelineRangeType == DATELINE_RANGE_TYPE_DAY && (keys.get(i) - pointTime) >= timeInterval / 5 || (datelineRangeType != DATELINE_RANGE_TYPE_DAY && (keys.get(i) - pointTime) >= hourMs)) {
                pointTime = keys.get(i);
                long disTime = keys.get(i) - begin;
                float pointX = xInit + Float.valueOf(disTime * xInterval / timeInterval + "");
                if (x >= pointX - xInterval / 10 && x <= pointX + xInterval / 10) {
                    // Tapping the selected point again hides the box; taps that hit no point leave
                    // the selection as it is.
                    if (selectIndex != i) {
                        selectIndex = i;
                        isShow = true;
                        invalidate();
                    } else {
                        isShow = false;
                        selectIndex = -1;
                        invalidate();
                    }
                    break;
                }
            }
        }
    }

    /**
     * map must hold "max", "min" and an ArrayList "list" of maps whose "dateline" is a Long in
     * seconds and whose "value" parses as a double; offsetMins * 60 * 1000 is int arithmetic and
     * overflows above 35791 minutes.
     */
    public void setValue(String unit, int datelineRangeType, long begin, Map<String, Object> map, int offsetMins) {
        scroller.abortAnimation();
        this.unit = unit;
        this.datelineRangeType = datelineRangeType;
        this.begin = begin;
        this.offInterval = offsetMins * 60 * 1000;
        xSlideLength = 0;
        ySlideLength = 0;
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            // Day mode starts at the finest interval, 5 minutes, giving 288 labels.
            intervalMin = 5;
            initXValueList();
        } else if (datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            // Week ticks are 12 hours, 100dp apart, labelled with the weekday name in the default
            // locale; disInterval is one hour in pixels plus 1.
            xInterval = dpToPx(100);
            timeInterval = 12 * 60 * 60 * 1000;
            disInterval = xInterval / (1 * 12) + 1;
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            xValue.clear();
            for (long i = 0; i < 7; i++) {
                String time = sdf.format(begin + i * 24 * 60 * 60 * 1000);
                xValue.add(time + " 00:00");
                xValue.add(time + " 12:00");
            }
        } else if (datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            xInterval = dpToPx(100);
            // Month ticks are one day, one label per day for the count SimpleTools.getMonthLastDay
            // returns; other range types leave the X settings untouched.
            timeInterval = 24 * 60 * 60 * 1000;
            disInterval = xInterval / 24 + 1;
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
            xValue.clear();
            long days = SimpleTools.getMonthLastDay(begin);
            for (long i = 0; i < days; i++) {
                String time = sdf.format(begin + i * 24 * 60 * 60 * 1000);
                xValue.add(time + " 00:00");
            }
        }
        yValue.clear();
        double maxValue = Double.valueOf(map.get("max") + "");
        double minValue = Double.valueOf(map.get("min") + "");
        // Any unit other than "℃" converts min, max and every value with 1.8x + 32; high and low
        // are rounded outward to whole numbers.
        if (unit.equals("℃")) {
            high = (int) Math.ceil(maxValue);
            low = (int) Math.floor(minValue);
        } else {
            high = (int) Math.ceil((maxValue * 1.8) + 32);
            low = (int) Math.floor(minValue * 1.8 + 32);
        }
        // About a quarter of the range per tick, never below 1; e.g. max 31.2 and min 18.7 give
        // high 32, low 18, step 4.
        step = (int) Math.round((high - low) / 4d);

        if (step < 1) {
            step = 1;
        }
        // Six ticks centred on the rounded midpoint; in the example 25 - 10 = 15, giving 15, 19,
        // 23, 27, 31, 35.
        int yStart = (int) (Math.floor(Math.round((high + low) / 2d) - step * 2.5));
        for (int i = 0; i < 6; i++) {
            yValue.add(yStart + (i * step));
        }
        //把最小和最大温度也修改一下
        high = yValue.get(yValue.size() - 1).intValue();
        low = yValue.get(0).intValue();

        values.clear();
        // The raw cast needs "list" to be an ArrayList; any other List type throws
        // ClassCastException.
        ArrayList<Map<String, Object>> list = (ArrayList) map.get("list");
        for (int i = 0; i < list.size(); i++) {
            // Timestamps are in seconds and scaled to ms; only samples from begin on are kept, and
            // the TreeMap sorts them and drops duplicate times.
            if (((Long) list.get(i).get("dateline") * 1000) >= begin) {
                if (unit.equals("℃")) {
                    values.put((Long) list.get(i).get("dateline") * 1000, Double.valueOf(list.get(i).get("value") + ""));
                } else {
                    values.put((Long) list.get(i).get("dateline") * 1000, (1.8 * Double.valueOf(list.get(i).get("value") + "") + 32));
                }
            }
        }
        // keys still holds the previous data set here, so the scroll origin is reset here only
        // when there was no earlier data; the layout requested below resets it in any case.
        if (keys.size() == 0) {
            xInit = xOri;
            maxXInit = xInit;
        }
        // The left scroll limit follows the new tick count.
        minXInit = width - xInterval * xValue.size();
        keys.clear();
        // keys is rebuilt only after values is filled, so both hold the same samples in the same
        // order before the next draw.
        keys.addAll(new ArrayList<>(values.keySet()));
        // Layout runs again to reset tick spacing, scroll limits and isFirst; xOri and yOri are
        // recomputed only if the bounds change.
        requestLayout();
        invalidate();
    }

    /**
     * 获取指定文字内容的像素大小
     */
    private Rect getTextBounds(String text, Paint paint) {
        // Bounds are measured on a new Rect for each call, so callers may keep the result.
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    /**
     * 把单位dp转换为px
     */
    private int dpToPx(int size) {
        // Rounds half away from zero, e.g. 10dp at density 2.75 gives 27.5 + 0.5 = 28px. Field
        // initializers call this after the View constructor has run, so getContext() is already
        // set.
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (size * density + (size >= 0 ? 0.5f : -0.5f));
    }

    /**
     * 把单位sp转换为px
     */
    private int spToPx(int sp) {
        // scaledDensity includes the user's font size setting, so text sizes follow it.
        float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * fontScale + (sp >= 0 ? 0.5f : -0.5f));
    }

    /**
     * 按当前刻度间隔生成X轴刻度值
     */
    private void initXValueList() {
        // Every entry of intervalMins divides 1440, so the labels cover the day evenly, e.g. 15
        // minutes gives 96 labels from "00:00" to "23:45".
        timeInterval = intervalMin * 60 * 1000;
        int count = 24 * 60 / intervalMin;
        xValue.clear();
        for (int i = 0; i < count; i++) {
            int time = intervalMin * i;
            int m = time % 60;
            int h = time / 60;
            String mins = m < 10 ? "0" + m : "" + m;
            String hours = h < 10 ? "0" + h : "" + h;
            xValue.add(hours + ":" + mins);
        }
    }
}
