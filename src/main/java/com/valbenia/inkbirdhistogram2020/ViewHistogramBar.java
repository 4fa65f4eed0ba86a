/*
 * Draws the histogram bars: one filled rectangle per count, centred in equal-width slots along the
 * width. Counts, row count and rangeY arrive through setOrResetBar, which triggers a redraw. A
 * tapped bin gets a translucent dark backdrop across its full slot before its bar is drawn.
 */
package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ViewHistogramBar extends View {

    private ArrayList<Integer> allCount;
    public Integer selectedBarIndex;
    public int colorContentBar;

    public float sizeBar;
    public int countRow;
    private Integer rangeY;


    public ViewHistogramBar(Context context, AttributeSet attr){
        super(context,attr);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(allCount == null || allCount.size() == 0){
            return;
        }

        float height1= getHeight();
        float width1 = getWidth();

        Paint p = new Paint();
        p.setStrokeWidth(1.0f);
        p.setColor(colorContentBar);

        float lawWidth = width1/allCount.size();
        float realWidth = lawWidth*sizeBar; // 实际宽度
        // Width 900, 9 bins and sizeBar 0.5 give a 100 px slot, a 50 px bar and 25 px of space on
        // each side.
        float space = (1-sizeBar)/2 * lawWidth;


        // 画柱子
        for(int i=0;i<allCount.size();i++){
            Integer one = allCount.get(i);
            // Full height stands for rangeY*(countRow+0.5), the same scale as the grid rows. A
            // count of k*rangeY therefore reaches exactly the grid line for k.
            float barHeight = (height1/(rangeY*(countRow+0.5f))) * one;


            // 如果选中
            if(selectedBarIndex != null && i == selectedBarIndex ){
                p.setColor(Color.parseColor("#000000"));
                // setColor resets alpha, so alpha is applied after it, then both are restored
                // before the bar is drawn.
                p.setAlpha(25);
                float xleft = lawWidth*i + 2;
                float xright = lawWidth*i + 2 + lawWidth -2;
                float ytop = 0;
                float ybottom = height1 - 2;
                canvas.drawRect(xleft,ytop,xright,ybottom,p);
            }
            p.setColor(colorContentBar);
            p.setAlpha(255);
            float xleft = lawWidth*i + space ;
            float xright = lawWidth*i + space + realWidth;
            float ytop = height1 - barHeight;
            // Bars stop 2 px above the bottom, where the grid draws its X axis.
            float ybottom = height1 - 2;
            canvas.drawRect(xleft,ytop,xright,ybottom,p);

        }



    }

    public void setOrResetBar(ArrayList<Integer> allCout,Integer countRow, Integer rangeY){
        this.allCount = allCout;
        this.countRow = countRow;
        this.rangeY  = rangeY;
        invalidate();
    }
}
