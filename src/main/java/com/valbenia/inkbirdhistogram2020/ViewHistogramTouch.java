/*
 * Transparent overlay that turns a lifted finger into a tapped bin. It maps the x position to a
 * slot index and places a floating label near that bar's top, showing the bin's value range and
 * count. It then notifies the listener. setOrResetTouchConfig supplies the same counts and scale
 * as the bar view and hides any label left from earlier data.
 */
package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ViewHistogramTouch extends RelativeLayout {

    private View view_label;
    private ArrayList<Integer> allCount;
    private float minValue;
    private float barInterval; // 每个柱子头尾差异
    private Integer rangeY;
    private int countRow;

    public TouchOneBarListener touchOneBarListener;


    public ViewHistogramTouch(Context c, AttributeSet attrs){
        super(c,attrs);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.inkbirdhistogram2020_view_histogram_touch, this, true);

        view_label = findViewById(R.id.view_float_label);
        view_label.setVisibility(GONE);
    }

    /**
     * Also hides the label, since a label shown for earlier data would no longer match.
     */
    public void setOrResetTouchConfig(ArrayList<Integer> countList,float minValue,float barInterval,int countRow,int rangeY){
        this.allCount = countList;
        this.minValue = minValue;
        this.barInterval = barInterval;
        this.countRow = countRow;
        this.rangeY = rangeY;

        view_label.setVisibility(GONE);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e){
        // Consuming the down and move events is needed for this view to receive the later
        // ACTION_UP.
        if(e.getAction() != e.ACTION_UP){
            return true;
        }
        // 尚未设置数据
        if(allCount == null || allCount.size() == 0){
            return true;
        }

        float height1 = getHeight();
        float width1 = getWidth();

        float currentX = e.getX();
        float currentY = e.getY();

        // Width 900 with 9 bins and x = 250 gives index 2. An x between -100 and 0 still truncates
        // to 0.
        int index = (int)(currentX / (width1/ allCount.size()));
        // 手指在视图外抬起时忽略
        if(index < 0 || index >= allCount.size()){
            return true;
        }

        float valueminDouble = minValue + barInterval * index;
        float valuemaxDouble = valueminDouble + barInterval;

        // 设置位置
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)view_label.getLayoutParams();
        int count = allCount.get(index);
        // Same scale as the bar view, so the label tracks the drawn bar's top.
        float heightOfBar = (height1/(rangeY*(countRow+0.5f)))*count;

        int value = param.width;

        // Centres the label on the slot. For a 100 px slot, index 2 and an 80 px wide label, x is
        // 50+200-40 = 210. The clamping below relies on the label's layout params holding explicit
        // pixel sizes.
        float label_x = width1/allCount.size()/2 + (width1/allCount.size())*index - param.width/2.0f;
        float label_y = height1 - heightOfBar + view_label.getLayoutParams().height/2;
        if(label_x < 0 ){
            label_x = 0;
        }
        if(label_x > width1 - view_label.getLayoutParams().width){
            label_x = width1 - view_label.getLayoutParams().width;
        }

        // Clamps both axes so the label stays inside the overlay.
        if(label_y < 0 ){
            label_y = 0;
        }
        if(label_y > height1 - view_label.getLayoutParams().height){
            label_y = height1 - view_label.getLayoutParams().height;
        }


        param.leftMargin = (int)(label_x);
        param.topMargin = (int)(label_y);
        view_label.setLayoutParams(param);

        // 设置内容
        TextView rangeText = findViewById(R.id.text_line_1);
        TextView countText = findViewById(R.id.text_line_2);
        rangeText.setText(String.format("%.2f",valueminDouble) + "~" + String.format("%.2f",valuemaxDouble));
        countText.setText( allCount.get(index).toString());

        view_label.setVisibility(VISIBLE);

        // ViewHistogram assigns the listener right before it configures this view, so in that use
        // the listener is present once allCount is set.
        touchOneBarListener.onTouchOneBarAtIndex(index);


        return super.onTouchEvent(e);
    }



    /**
     * Implemented by ViewHistogram to redraw the bars with the tapped index highlighted.
     */
    public interface TouchOneBarListener{
        void onTouchOneBarAtIndex(int index);
    }
}
