/*
 * Draws a light grey grid of horizontal and vertical lines sized to the view. initGrid sets the
 * two line counts and asks for a redraw, and nothing is drawn while either count is zero or less.
 * Horizontal lines use the spacing height / (count + 0.5), which is also the spacing the line and
 * touch views use for values. With the same size and counts, the top line sits where those views
 * place the maximum value.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws the background grid: evenly spaced horizontal and vertical lines.
 * Nothing is drawn until initGrid supplies positive counts.
 */
public class ViewHistoryChartGrid extends View {
    private static final String TAG = "ViewHistoryChartGrid";

    //默认网格线数量，由外部设置
    private int defaultGridNumber_Y;
    /**
     * Both counts start at 0, so a view that never gets initGrid draws no lines.
     */
    private int defaultGridNumber_X;

    public ViewHistoryChartGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the counts and invalidates. The drawing itself happens later in onDraw.
     */
    public void initGrid(int gridNumber_Y, int gridNumber_x) {
        this.defaultGridNumber_Y = gridNumber_Y;
        this.defaultGridNumber_X = gridNumber_x;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d(TAG, "onDraw: ");
        int viewHeight = this.getHeight();
        int viewWidth = this.getWidth();

        // This guard also keeps drawGridLine from dividing by a zero count.
        if (defaultGridNumber_X <= 0 || defaultGridNumber_Y <= 0) {
            return;
        }

        drawGridLine(canvas);
    }

    private void drawGridLine(Canvas canvas) {

        //初始化画笔
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        int paintColor = Color.parseColor("#cfcfcf");

        float canvasHeight = this.getHeight();
        float canvasWidth = this.getWidth();

        // The extra half gap leaves space above the top line and below the bottom line. Example:
        // height 450 and 4 lines give a gap of 100.
        float lineGapY = canvasHeight / (defaultGridNumber_Y + 0.5f);
        float lineGapX = canvasWidth / defaultGridNumber_X;

        //绘制横线
        int endY = defaultGridNumber_Y;
        for (int i = 0; i < endY; i++) {


            paint.setColor(paintColor);
            paint.setStrokeWidth(1);


            float startX = 0;
            float stopX = canvasWidth;


            // Each line is centred in its slot. With a gap of 100 the lines fall at y 50, 150, 250
            // and 350.
            float startY = (i * lineGapY) + (lineGapY / 2f);
            float stopY = startY;
            canvas.drawLine(startX, startY, stopX, stopY, paint);


        }

        //绘制竖线
        int endX = defaultGridNumber_X;
        for (int i = 0; i < endX; i++) {

            paint.setColor(paintColor);
            paint.setStrokeWidth(1);


            // Each vertical line sits one pixel inside the right edge of its column. Example:
            // width 300 and 3 columns give x 99, 199 and 299.
            float startX = lineGapX * i + lineGapX - 1;
            float stopX = lineGapX * i + lineGapX - 1;


            float startY = 0;
            float stopY = canvasHeight;
            canvas.drawLine(startX, startY, stopX, stopY, paint);


        }
    }

}
