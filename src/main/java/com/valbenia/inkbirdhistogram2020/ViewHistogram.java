/*
 * Compound view that bins a list of floats into countBar equal-width bins and renders them as a
 * histogram. setOrResetDataAndRender computes min, max, bin width and per-bin counts. It then
 * chooses a Y step per grid row, writes the Y labels and two X label rows (bin start above bin
 * end), and hands the counts to the bar and touch child views. When a bar is tapped, the touch
 * view calls onTouchOneBarAtIndex back, and the bar view redraws with that bin highlighted. The
 * public option fields are read when the view renders.
 */
package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class ViewHistogram extends RelativeLayout implements ViewHistogramTouch.TouchOneBarListener {

    private Context context;


    /*本数据需要的数据*/
    private ArrayList<Float> doubleNumberList;
    /**
     * Count per bin, with countBar entries after analyzeData.
     */
    private ArrayList<Integer> allCount;
    private float minValue;
    private float maxValue;
    /**
     * Width of one bin in value units, (maxValue - minValue) / countBar.
     */
    private float barInterval;// 每个柱的头尾差异
    private int maxCount;
    /**
     * Value represented by one grid row, chosen from a fixed step table so that countRow rows
     * exceed maxCount.
     */
    private Integer rangeY;


    // option
    // 线颜色
    public int colorXline = Color.parseColor("#333333");
    public int colorYline = Color.parseColor("#333333");
    public int colorContentLine = Color.parseColor("#CCCCCC");
    // 柱颜色
    public int colorContentBar = Color.parseColor("#1E74E9");
    // 文本颜色
    public int colorTextY = Color.parseColor("#333333");
    public int colorTextX = Color.parseColor("#333333");


    // 块数量
    public int countBar = 9;
    // 柱子宽度
    public float sizeBar = 0.5f;
    // 分割几行
    public int countRow = 5;

    public boolean smallNumberOnLeft = true;


    ArrayList<TextView> arrayLabelX_1;
    ArrayList<TextView> arrayLabelX_2;
    ArrayList<TextView> arrayLabelY;








    public ViewHistogram(Context c, AttributeSet attrs){
        super(c,attrs);
        LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true adds the layout's children to this view, so
        // findViewById can reach the grid, bar, touch and label containers.
        inflater.inflate(R.layout.inkbirdhistogram2020_view_histogram, this, true);
        context = c;

        // Grid colours and counts are copied only here, so changing colorContentLine, colorXline,
        // colorYline, countRow or countBar later does not reach the grid.
        ViewHistogramGrid grid_view = findViewById(R.id.view_grid);
        grid_view.colorContentLine = colorContentLine;
        grid_view.colorXline = colorXline;
        grid_view.colorYline = colorYline;
        grid_view.setOrResetGrid(countRow,countBar);
    }

    public void showTest(){
        ArrayList<Float> list = new ArrayList<>();
        for(int i=0;i<1000;i++){
            // Math.round of 300 to 601 divided by 10 gives values from 30.0 to 60.1 in 0.1 steps.
            float value = (float) Math.round(300 + 301*Math.random())/10;
            list.add(value);
        }

        setOrResetDataAndRender(list);

    }
    
    public void setOrResetDataAndRender(ArrayList<Float> dataList){
        // Null or empty input keeps whatever was rendered before.
        if(dataList == null || dataList.size() == 0){
            return;
        }
        this.doubleNumberList = dataList;

        // Order matters: analyzeData fills the fields the label steps read, and the Y step sets
        // rangeY, which the bar and touch views need.
        analyzeData();
        setOrResetYsizeAndLabel();
        setOrResetXLabel();
        setOrResetBar();
        setOrResetTouchView();


    }//setOrResetDataAndRender


    private void analyzeData(){
        minValue = Collections.min(doubleNumberList);
        maxValue = Collections.max(doubleNumberList);
        // When every value is equal, max is raised by countBar so barInterval becomes 1 and all
        // values fall into bin 0.
        if(minValue == maxValue){
            maxValue = maxValue + countBar;
        }
        barInterval = (maxValue - minValue) / countBar;

        allCount = new ArrayList<>();

        for(int i=0;i<countBar;i++){
            allCount.add(0);
        }
        for(int n=0;n<doubleNumberList.size();n++){
            float one = doubleNumberList.get(n);
            // 计算index
            Integer idx = (int) Math.floor((one - minValue)/barInterval);
            if(idx >= countBar){
                idx = countBar -1;
            }
            Integer currentCount = allCount.get(idx);
            if(currentCount == null){
                currentCount = 0;
            }
            Integer newCount = currentCount + 1;
            allCount.set(idx,newCount);
        }
        maxCount = Collections.max(allCount);
    }

    private void setOrResetYsizeAndLabel(){

        // Y labels are created once and reused, so their number stays countRow+1 as it was on the
        // first render.
        if(arrayLabelY == null){
            arrayLabelY = new ArrayList<>();
            LinearLayout layout_label_y = findViewById(R.id.layout_label_y);
            // Height 0 with weight 1 makes each label take an equal share of the column height.
            LinearLayout.LayoutParams param_tag = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f);
            for(int i=0;i<=countRow;i++){
                TextView textView = new TextView(context);
                textView.setVisibility(VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextAlignment(TEXT_ALIGNMENT_TEXT_END);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                textView.setTextColor(colorTextY);
                textView.setLayoutParams(param_tag);
                layout_label_y.addView(textView);
                arrayLabelY.add(textView);
            }
        }

        // 计算Y的范围
        int [] arrayY = { 1, 5, 10, 25, 30, 40, 50, 60, 80, 100, 150,200,250,500,1000,2000,3000,4000,5000,6000,10000,20000,50000};
        for (int idx=0;idx<arrayY.length;idx++){
            int one = arrayY[idx];
            // Example with maxCount 130 and countRow 5: 25*5 = 125 is too small, so 30 is chosen,
            // and the labels read 150, 120, 90, 60, 30, 0 from top to bottom.
            if(one * countRow > maxCount){
                rangeY = one;
                break;
            }
        }

        for (int idx=0;idx< arrayLabelY.size();idx++){
            TextView textView = arrayLabelY.get(idx);
            String str = String.valueOf(rangeY* countRow - rangeY*idx);
            textView.setText(str);
        }
    }

    private void setOrResetXLabel(){
        // Unlike the Y labels, X labels are torn down and rebuilt on every render so a changed
        // countBar takes effect.
        if(arrayLabelX_1 != null){
            LinearLayout layout_label_x_1 = findViewById(R.id.layout_label_x_1);
            layout_label_x_1.removeAllViews();
            arrayLabelX_1 = null;
        }
        if(arrayLabelX_2 != null){
            LinearLayout layout_label_x_2 = findViewById(R.id.layout_label_x_2);
            layout_label_x_2.removeAllViews();
            arrayLabelX_2 = null;
        }

        LinearLayout.LayoutParams param_tag = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);

        if(arrayLabelX_1 == null) {
            arrayLabelX_1 = new ArrayList<>();
            LinearLayout layout_label_x_1 = findViewById(R.id.layout_label_x_1);
            for (int i = 0; i < countBar; i++) {
                TextView textView = new TextView(context);
                textView.setVisibility(VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                textView.setTextColor(colorTextX);
                layout_label_x_1.addView(textView);
                arrayLabelX_1.add(textView);
                textView.setLayoutParams(param_tag);
            }

        }

        if(arrayLabelX_2 == null) {
            arrayLabelX_2 = new ArrayList<>();
            LinearLayout layout_label_x_2 = findViewById(R.id.layout_label_x_2);
            for (int i = 0; i < countBar; i++) {
                TextView textView = new TextView(context);
                textView.setVisibility(VISIBLE);
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                textView.setTextColor(colorTextX);
                layout_label_x_2.addView(textView);
                arrayLabelX_2.add(textView);
                textView.setLayoutParams(param_tag);
            }
        }

        for(int idx=0;idx<arrayLabelX_1.size();idx++){
            // Bin 1 with min 30 and interval 3.333 shows "33.33" in the first row and "36.67" in
            // the second. String.format uses the default locale's decimal mark.
            float minn = (idx)*barInterval + minValue;
            float maxx = minn + barInterval;
            TextView textview01 = arrayLabelX_1.get(idx);
            TextView textview02 = arrayLabelX_2.get(idx);
            textview01.setText(String.format("%.2f",minn));
            textview02.setText(String.format("%.2f",maxx));
        }
    }

    private void setOrResetBar(){
        ViewHistogramBar viewHistogramBar = findViewById(R.id.view_bar);
        // 清除之前选择
        viewHistogramBar.selectedBarIndex = null;
        // 颜色 大小
        viewHistogramBar.colorContentBar = colorContentBar;
        viewHistogramBar.sizeBar = sizeBar;
        viewHistogramBar.setOrResetBar(allCount,countRow,rangeY);
    }

    private void setOrResetTouchView(){
        ViewHistogramTouch viewHistogramTouch = findViewById(R.id.view_touch);
        viewHistogramTouch.touchOneBarListener = this;
        viewHistogramTouch.setOrResetTouchConfig(allCount,minValue,barInterval,countRow,rangeY);
    }

    @Override
    public void onTouchOneBarAtIndex(int index) {
        ViewHistogramBar viewHistogramBar = findViewById(R.id.view_bar);
        // Only the highlight changes; the same counts are redrawn.
        viewHistogramBar.selectedBarIndex = index;
        viewHistogramBar.setOrResetBar(allCount,countRow,rangeY);
    }
}
