/*
 * Draws the histogram background: countRow horizontal guide lines, an X axis along the bottom and
 * a Y axis along the left edge. Nothing is drawn until setOrResetGrid has given positive row and
 * bin counts.
 */
package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewHistogramGrid extends View {


    public int colorXline;
    public int colorYline;
    public int colorContentLine;

    // 块数量
    public int countBar;
    public int countRow;// 分割几行

    public ViewHistogramGrid(Context context, AttributeSet attr){
        super(context,attr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width1 = getWidth();
        float height1 = getHeight();

        if(countBar <= 0 || countRow <= 0) {
            return;
        }

        drawGridLine(canvas);
        drawLineX(canvas);
        drawLineY(canvas);

    }

    /**
     * Stores the counts and invalidates so onDraw runs with them.
     */
    public void setOrResetGrid(int countRow,int countBar){
        this.countBar = countBar;
        this.countRow = countRow;
        invalidate();// 重新绘制
    }

    private void drawGridLine(Canvas canvas){
        int color = colorContentLine;
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0F);
        float width1 = getWidth();
        float height1 = getHeight();
        // Dividing by countRow+0.5 leaves half a row of headroom. Height 550 with 5 rows gives 100
        // px rows and lines at y = 50, 150, 250, 350, 450, which mark rangeY*5 down to rangeY*1 on
        // the bar scale.
        float heightEasy = height1/(countRow+0.5f);
        int realCount = countBar;
        for (int m=0;m<countRow;m++) {
            paint.setColor(color);
            paint.setStrokeWidth(1.0F);
            float startX = 0;
            float endX = width1;

            float startY = m*heightEasy+heightEasy/2;
            float endY = startY;

            canvas.drawLine(startX,startY,endX,endY,paint);
        }
    }


    // X线
    private void drawLineX(Canvas canvas)
    {
        int color = colorXline;
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0F);
        float width = getWidth();
        float height = getHeight();

        paint.setColor(color);
        // Drawn at height-2 with a 2 px stroke so the axis meets the bottom edge of the bars.
        canvas.drawLine(0.0F, height-2, width, height-2, paint);
    }

    // Y线
    private void drawLineY(Canvas canvas)
    {
        int color = colorYline;
        Paint paint = new Paint();
        paint.setStrokeWidth(2.0F);
        float width = getWidth();
        float height = getHeight();

        paint.setColor(color);
        canvas.drawLine(0.0F, 0, 0, height, paint);
    }
}
