/*
 * Draws a temperature-over-time line chart sized to the screen width. The chart has a grid of 10
 * columns by 20 rows, date and time labels above the top edge, temperature labels on the left, the
 * readings as a polyline, and high and low limit lines. setValue supplies eleven x and y tick
 * values and a time-sorted map of points. onLayout derives the origin and cell sizes from the
 * label widths. onDraw then paints the grid, the data line and the limit lines in that order, all
 * through the same scale. Temperatures are integers in tenths of a degree, and times are in
 * milliseconds.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PdfChartView extends View {
    private Paint xyPaint;
    private Paint maxPaint;
    private Paint minPaint;
    private Paint textPaint;
    private Paint linePaint;
    private Paint axisPanint;

    private int displayWidth;
    private int xylinecolor = 0xffeaeaea;
    private int maxlinecolor = 0xfff44336;
    private int minlinecolor = 0xff0e04fa;
    private int axislinecolor = 0xff4b4b4b;
    /**
     * Field initializers run after the View constructor has stored the context, so getContext()
     * inside dpToPx already works here.
     */
    private int datalinewidth = dpToPx(0.2);
    private int xylinewidth = dpToPx(0.4);
    private int maxlinewidth = dpToPx(0.6);
    private int textsize = spToPx(4);
    private int xOri;    //x轴原点
    private int yOri;    //y轴原点
    private int width;
    private int height;
    private String unit;
    private int highTemp;
    private int lowTemp;
    /**
     * Pixel width of one grid column and height of one grid row. One row is half of a y label
     * step.
     */
    private int xInterval;
    private int yInterval;
    /**
     * Milliseconds per grid column.
     */
    private long xTimeInterval;
    /**
     * Eleven tick times, one for each vertical line, and xValue.get(0) is the time at the origin.
     */
    private List<Long> xValue = new ArrayList<>();
    /**
     * Eleven tick temperatures in tenths, labelled on every second horizontal line, so index 10
     * sits on the top edge.
     */
    private List<Integer> yValue = new ArrayList<>();
    /**
     * Maps reading times to temperatures. The TreeMap keeps keys ascending, so the path runs left
     * to right, and a repeated time keeps only the last value put.
     */
    private TreeMap<Long, Integer> values = new TreeMap<>();

    public PdfChartView(Context context) {
        this(context, null);
    }

    public PdfChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The width of the default display, which onMeasure uses whatever the parent allows.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();

        wm.getDefaultDisplay().getMetrics(metrics);

        displayWidth = metrics.widthPixels;

        initPaint();
    }

    public PdfChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initPaint() {
        axisPanint = new Paint();
        axisPanint.setAntiAlias(true);
        axisPanint.setStrokeWidth(xylinewidth);
        axisPanint.setStrokeCap(Paint.Cap.ROUND);
        axisPanint.setStyle(Paint.Style.STROKE);
        axisPanint.setColor(axislinecolor);

        xyPaint = new Paint();
        xyPaint.setAntiAlias(true);
        xyPaint.setStrokeWidth(xylinewidth);
        xyPaint.setStrokeCap(Paint.Cap.ROUND);
        xyPaint.setStyle(Paint.Style.STROKE);
        xyPaint.setColor(xylinecolor);

        maxPaint = new Paint();
        maxPaint.setAntiAlias(true);
        maxPaint.setStrokeWidth(maxlinewidth);
        maxPaint.setStrokeCap(Paint.Cap.ROUND);
        maxPaint.setStyle(Paint.Style.STROKE);
        maxPaint.setColor(maxlinecolor);

        minPaint = new Paint();
        minPaint.setAntiAlias(true);
        minPaint.setStrokeWidth(maxlinewidth);
        minPaint.setStrokeCap(Paint.Cap.ROUND);
        minPaint.setStyle(Paint.Style.STROKE);
        minPaint.setColor(minlinecolor);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(datalinewidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(minlinecolor);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textsize);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(axislinecolor);
        textPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the measure specs and always sizes to the full display width with a height of
        // three quarters of it, so 1080 pixels wide gives 810 high.
        setMeasuredDimension(displayWidth, displayWidth * 3 / 4);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float yTextWidth = 0;

        // A sample label sets the minimum width of the y label column, and a date sample gives the
        // height of one x label line.
        Rect rect = getTextBounds("-999.9℃", textPaint);
        yTextWidth = rect.width();

        Rect rect2 = getTextBounds("20/04/18", textPaint);
        float xTextHeight = rect2.height();

        // Size and origin are recomputed only when the bounds change. The y label widths come from
        // yValue, so setValue must run before that layout for the labels to fit.
        if (changed) {
            width = getWidth();
            height = getHeight();
            for (int i = 0; i < yValue.size(); i++) {
                rect = getTextBounds(String.valueOf(yValue.get(i)) + "℃", textPaint);
                float w = rect.width();
                if (w > yTextWidth) {
                    yTextWidth = w;
                }
            }

            // 原点离左边框位置
            xOri = (int) (yTextWidth + xylinewidth + dpToPx(1) + dpToPx(5));

            // Leaves half of an x label height below the bottom axis.
            yOri = (int) (height - xTextHeight / 2);
        }

        // 横轴的刻度
        xInterval = (width - xOri*2) / 10;

        // 纵轴的刻度
        yInterval = (int) ((yOri - xTextHeight*2 - dpToPx(2)) / 20);

        // The columns keep an xOri margin on both sides, so a width of 1080 with xOri 90 gives
        // columns of 90 pixels. The twenty rows fill the height above the origin less two x label
        // heights and 2dp.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid is drawn first so that the data and limit lines paint over it.
        drawAxis(canvas);

        drawBrokenLine(canvas);

        drawMaxMin(canvas);

    }

    private void drawAxis(Canvas canvas) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH: mm: ss");

        // Eleven vertical lines bound the ten columns, and the two outer ones use the darker axis
        // paint.
        for (int i = 0; i < 11; i++) {
            if (i == 0) {
                canvas.drawLine(xOri, yOri, xOri, yOri - yInterval * 20, axisPanint);
            } else if (i == 10) {
                canvas.drawLine(xOri + xInterval * 10, yOri, xOri + xInterval * 10, yOri - yInterval * 20, axisPanint);
            } else {
                canvas.drawLine(xOri + xInterval * i, yOri, xOri + xInterval * (i), yOri - yInterval * 20, xyPaint);
            }

            // X 轴刻度文字
            if (xValue.size() > i) {
                // Each tick gets a date line above a time line, both placed above the top edge and
                // shifted left by a third of their width.
                String xStringValue = dateFormat.format(xValue.get(i));
                Rect rect = getTextBounds(xStringValue, textPaint);

                String xStringValue2 = timeFormat.format(xValue.get(i));
                Rect rect2 = getTextBounds(xStringValue2, textPaint);

                canvas.drawText(xStringValue, 0, xStringValue.length(),
                        xOri + xInterval * i - rect.width() / 3,
                        yOri - yInterval * 20 - rect2.height() - rect.height() - dpToPx(1),
                        textPaint);

                canvas.drawText(xStringValue2, 0, xStringValue2.length(),
                        xOri + xInterval * i - rect2.width() / 3,
                        yOri - yInterval * 20 - rect2.height(),
                        textPaint);
            }
        }


        // Twenty-one horizontal lines bound the twenty rows.
        for (int i = 0; i < 21; i++) {
            if (i == 0) {
                canvas.drawLine(xOri, yOri, xOri + xInterval * 10, yOri, axisPanint);
            } else if (i == 20) {
                canvas.drawLine(xOri, yOri - yInterval * 20, xOri + xInterval * 10, yOri - yInterval * 20, axisPanint);
            } else {
                canvas.drawLine(xOri, yOri - yInterval * i, xOri + xInterval * 10, yOri - yInterval * i, xyPaint);
            }
            // Only even rows carry labels, so row i shows yValue.get(i / 2). With yValue 350, 354
            // and so on, row 2 reads "35.4" followed by the unit.
            if (i % 2 == 0 && yValue.size() > i/2) {
                String yStringValue = yValue.get(i/2) / 10.0 + unit;
                Rect rect = getTextBounds(yStringValue, textPaint);
                canvas.drawText(yStringValue, 0, yStringValue.length(),
                        xOri - rect.width() - dpToPx(1), yOri - yInterval * i + rect.height() / 2,
                        textPaint);
            }
        }
    }

    private void drawBrokenLine(Canvas canvas) {
        // Restores the style, because a chart with a single point switches this shared paint to
        // FILL.
        linePaint.setStyle(Paint.Style.STROKE);

        if(values.size() > 0) {
            Path path = new Path();
            float curX = 0,
                    curY = 0;
            for (Map.Entry entry : values.entrySet()) {
                // Offset from the first tick. The first map key equals startTime, so that entry
                // gives 0 and starts the path.
                long timeValue = (long) entry.getKey() - xValue.get(0);

                // Long division gives whole pixels. With xInterval 90, xTimeInterval 600000 and an
                // offset of 300000 ms, x is xOri + 45.
                curX = xOri + Float.valueOf("" + (xInterval * timeValue) / xTimeInterval);

                // One row is half a label step, so the value is raised by (value - yValue[0]) /
                // (step / 2) rows. With a step of 4, a value of 360 over a base of 350 is 5 rows
                // above the origin.
                curY = yOri - Float.valueOf("" + (yInterval * ((int)entry.getValue() - yValue.get(0))) / ((yValue.get(1) - yValue.get(0)) / 2.0));

                // A single reading has no segment, so it is drawn as a 1dp dot instead.
                if(values.size() == 1) {
                    linePaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(curX, curY, dpToPx(1), linePaint);
                } else if ((int)timeValue == 0) {
                    path.moveTo(curX, curY);
                } else {
                    path.lineTo(curX, curY);
                }
            }

            canvas.drawPath(path, linePaint);
        }
    }

    private void drawMaxMin(Canvas canvas) {
        // There is no scale to place the limits against before setValue has run.
        if(yValue.size() == 0) {
            return;
        }

        // A high limit at or above the top label is pinned to the top edge. Otherwise it is scaled
        // like the data, so 375 over a base of 350 with a step of 4 lies 12.5 rows up.
        if (yValue.get(yValue.size() - 1) <= highTemp) {
            canvas.drawLine(xOri,
                    yOri - yInterval * 20,
                    xOri + xInterval * 10,
                    yOri - yInterval * 20,
                    maxPaint);

            // Limits are in tenths, so 375 prints as "37.5HL", right of the grid and centred on
            // its line.
            String strHigh = highTemp / 10.0 + "HL";
            Rect maxRect = getTextBounds(strHigh, textPaint);

            canvas.drawText(strHigh, 0, strHigh.length(),
                    xOri + xInterval * 10 + dpToPx(1),
                    yOri - yInterval * 20 + maxRect.height() / 2,
                    textPaint);
        } else {
            float y = yOri - Float.valueOf("" + ((yInterval * (highTemp - yValue.get(0))) / ((yValue.get(1) - yValue.get(0)) / 2.0)));

            canvas.drawLine(xOri, y, xOri + xInterval * 10, y, maxPaint);

            String strHigh = highTemp / 10.0 + "HL";
            Rect maxRect = getTextBounds(strHigh, textPaint);

            canvas.drawText(strHigh, 0, strHigh.length(),
                    xOri + xInterval * 10 + dpToPx(1),
                    y + maxRect.height() / 2,
                    textPaint);
        }

        // A low limit at or below the bottom label is pinned to the bottom axis. Otherwise it is
        // scaled like the data.
        if (yValue.get(0) >= lowTemp) {

            canvas.drawLine(xOri,
                    yOri,
                    xOri + xInterval * 10,
                    yOri,
                    minPaint);

            String strLow = lowTemp / 10.0 + "LL";
            Rect minRect = getTextBounds(strLow, textPaint);

            canvas.drawText(strLow, 0, strLow.length(),
                    xOri + xInterval * 10 + dpToPx(1),
                    yOri + minRect.height() / 2,
                    textPaint);
        } else {
            float y = yOri - Float.valueOf("" + ((yInterval * (lowTemp - yValue.get(0))) / ((yValue.get(1) - yValue.get(0)) / 2.0)));

            canvas.drawLine(xOri, y, xOri + xInterval * 10, y, minPaint);

            String strLow = lowTemp / 10.0 + "LL";
            Rect minRect = getTextBounds(strLow, textPaint);

            canvas.drawText(strLow, 0, strLow.length(),
                    xOri + xInterval * 10 + dpToPx(1),
                    y + minRect.height() / 2,
                    textPaint);
        }
    }

    /**
     * temperatureList must not be empty, because Collections.max and min throw on an empty
     * collection. The range is padded by 10 on each side and split into ten steps rounded up, so
     * readings from 360 to 380 give labels from 350 to 390 in steps of 4.
     */
    public void setValue(long startTime, long endTime, int interval, List<Integer> temperatureList, String unit, int highTemp, int lowTemp) {
        this.unit = unit;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
        int maxTemp = Collections.max(temperatureList);
        int minTemp = Collections.min(temperatureList);

        int yStart = minTemp - 10;

        int yMax = maxTemp + 10;

        int yInterval = (int) Math.ceil((yMax - yStart) / 10.0);
        for(int i = 0; i < 11; i++) {
            yValue.add(yStart + i * yInterval);
        }

        if(endTime == startTime) {
            xTimeInterval = interval * 60 * 100;
        } else {
            // Ten equal columns span startTime to endTime, and any remainder of the division is
            // dropped.
            xTimeInterval = (endTime - startTime) / 10;
        }

        for(int i = 0; i < 11; i++) {
            xValue.add(startTime + i * xTimeInterval);
        }

        // The number of points per reading is 1 for a single reading or for 250 and more, 10 below
        // 50, 4 below 125 and 2 below 250.
        int fill = 1;
        if(temperatureList.size() < 50) {
            if(temperatureList.size() == 1) {
                fill = 1;
            } else {
                fill = 10;
            }
        } else {
            if(temperatureList.size() < 125) {
                fill = 4;
            } else if(temperatureList.size() < 250) {
                fill = 2;
            }
        }

        for(int i = 0; i < temperatureList.size(); i++) {
            // Reading i is placed i times interval minutes after startTime. Casting i to long
            // first keeps the product in long arithmetic.
            long time = startTime + (long) i * interval * 60 * 1000;
            int temperature = temperatureList.get(i);
            values.put(time, temperature);

            // Between one reading and the next, fill - 1 copies of the same value are added at
            // even steps. The line therefore stays level until the last step before the next
            // reading. With interval 5 and fill 10, the steps are 30000 ms apart, and the last
            // reading gets no copies.
            if(i != temperatureList.size() - 1) {
                for(int j = 1; j < fill; j++) {
                    values.put(time + j * (interval * 60 * 1000 / fill), temperatureList.get(i));
                }
            }
        }
    }

    //获取文字区域
    private Rect getTextBounds(String string, Paint paint) {
        Rect strRect = new Rect();
        paint.getTextBounds(string, 0, string.length(), strRect);
        return strRect;
    }

    // 四舍五入
    private int dpToPx(double dp) {
        // Adding 0.5 before truncating rounds half away from zero, so 0.2dp at density 2.75 is
        // 0.55 + 0.5, which gives 1 pixel.
        double scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (scale * dp + (dp >= 0 ? 0.5f : -0.5f));
    }

    // 四舍五入
    private int spToPx(int sp) {
        // Uses scaledDensity, so text sizes follow the user's font scale as well as the screen
        // density.
        final float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (fontScale * sp + (sp >= 0 ? 0.5f : -0.5f));
    }
}
