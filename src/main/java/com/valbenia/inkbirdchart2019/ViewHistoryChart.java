/*
 * Draws a scrollable history chart for time-stamped values. The chart has a grid, Y value labels,
 * date or time X labels, one line view per drawn segment, and a touch overlay. Callers first set
 * up the axes through setOrResetWithInitData or the older reset methods. They then pass maps with
 * "min", "max" and a "list" of {"dateline", "value"} points to the drawLine overloads. Each drawn
 * map can widen the Y range, which relabels the Y axis and re-renders every existing line. The map
 * of line views per tag, the axis settings and the midnight origin date are shared by all drawing
 * calls. Scroll requests arrive through the default EventBus while the view is attached.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.inkbirdchart2019.event.ValbeniaChart2019ScrollViewEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ViewHistoryChart extends RelativeLayout {

    private Context context;

    /**
     * Range-type codes are only compared for equality in resetChartXlabelWithType; any other value
     * leaves the X column count unchanged.
     */
    public static  final int DATELINE_RANGE_TYPE_DAY=1001;
    public static  final int DATELINE_RANGE_TYPE_WEEK=1007;
    public static  final int DATELINE_RANGE_TYPE_MONTH=1031;
    public static  final int DATELINE_RANGE_TYPE_YEAR=10365;

    /**
     * Stays 0 until resetChartXlabelWithType runs; each new line view and the touch overlay
     * receive it with the origin date.
     */
    private int datelineRangeType;

    /**
     * Counts of grid divisions, not labels: each axis gets one more label than its count, so 7
     * divisions give 8 Y labels and 96 give 97 X labels.
     */
    private int defaultGridNumber_Y=7;
    private int defaultGridNumber_X=96;
    /**
     * Current Y axis range that every line is scaled to; in auto mode initViewLabel_Y overwrites
     * it from the data range.
     */
    private int defaultMaxValue_Y=7;
    private int defaultMinValue_Y=0;
    /**
     * When true, drawn data never moves the Y range; the range stays as set by resetChartForHum or
     * setOrResetWithInitData.
     */
    private boolean fixedDefaultMaxValue_Y=false;
    /**
     * Optional caps on the auto-computed Y range, applied only when the range is not fixed; null
     * means no cap, and values are truncated with intValue.
     */
    public Long maxAutoResizeY =null;
    public Long minAutoResizeY =null;
    /**
     * Copied into each line view when it is created, so a later change affects only lines drawn
     * after it.
     */
    public int lineWidth =3;

    private HorizontalScrollView scrollView;

    ArrayList<TextView> arrayLabelY;
    ArrayList<TextView> arrayLabelX;

    /**
     * Running extremes of the "min"/"max" of every map drawn since the last reset; the large
     * opposite-sign starting values make the first drawn map always replace both.
     */
    private float minValueOfData=9999999;
    private float maxValueOfData=-9999999;

    /**
     * Tag to every line view drawn under it; a series split at time gaps adds several views under
     * one tag.
     */
    private Map<String,ArrayList<ViewHistoryChartLine>> mapViewChartLine;

    /**
     * Overlay that collects every drawn map; it stays hidden until the first line is drawn.
     */
    ViewHistoryChartTouch viewHistoryChartTouch;

    /**
     * X-axis origin: the chosen day moved to 00:00:00 in the default time zone; all X labels and
     * line positions count from it.
     */
    private Date currentDateZero;

    /**
     * Read when X labels are built and when the overlay is configured, so it must be set before
     * those run.
     */
    private Boolean showHour24=true;
    private String unitString;

    /**
     * Inflates the chart layout into this view and sets up a 96-column day axis starting at
     * today's midnight, a 7-division auto-ranged Y axis and an empty line map, with the overlay
     * hidden.
     */
    public ViewHistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.inkbirdchart2019_view_history_chart,this, true);
        this.context=context;

        Date today=new Date();
        setCurrentDate(today);

        scrollView=findViewById(R.id.inkbirdchart2019_scrollView);

        // With 7 Y divisions, max 6 and min 5, the first step of 1 gives min 5-0-1=4 and max
        // 4+7=11, which contains 5..6, so the initial labels run from 11 down to 4.
        initViewLabel_Y(6,5);
        initViewLabel_X();

        ViewHistoryChartGrid viewHistoryChartGrid=findViewById(R.id.inkbirdchart2019_view_chart_grid);
        viewHistoryChartGrid.initGrid(defaultGridNumber_Y, defaultGridNumber_X);

        mapViewChartLine=new HashMap<String, ArrayList<ViewHistoryChartLine>>();

        viewHistoryChartTouch=findViewById(R.id.inkbirdchart2019_view_chart_touch);
        // Hidden until drawLine supplies data.
        viewHistoryChartTouch.setVisibility(GONE);
    }

    // The view receives scroll events from the default EventBus only while it is attached.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Runs on the main thread because it moves the scroll view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValbeniaChart2019ScrollViewEvent(ValbeniaChart2019ScrollViewEvent event) {
        scrollTo(event.scrollToX,event.scrollToY,event.x_max);
    }

    /**
     * Scrolls so the tapped X sits in the middle of the view. The left edge is clamped at 0, and
     * the view is pulled back so its right edge does not pass x_max.
     */
    public void scrollTo(float tappedLocationX, float scaleY, float x_max ){
        int viewWidth=ViewHistoryChart.this.getWidth();
        // Width 400, tapped at 1000 and x_max 1100 give left 1000-200=800 and right 1200; since
        // 1200 is past 1100, the scroll goes to 1100-400=700.
        float scaleXForScrollViewLLeft=tappedLocationX-viewWidth/2;
        if(scaleXForScrollViewLLeft<=0){
            scaleXForScrollViewLLeft=0;
        }
        float scaleXForScrollViewRight=scaleXForScrollViewLLeft+viewWidth;
        float x_where_to_scroll=scaleXForScrollViewLLeft;
        if(scaleXForScrollViewRight>x_max){
            x_where_to_scroll=x_max-viewWidth;
        }
        scrollView.scrollTo((int) x_where_to_scroll , (int) scaleY);
    }

    @Deprecated
    public void setUnitString(String unitString) {
        this.unitString=unitString;
    }
    @Deprecated
    public void setHour24(Boolean showHour24){
        this.showHour24=showHour24;
    }
    @Deprecated
    public void setCurrentDate(Date currentDate){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate.getTime());
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),0, 0, 0);
        currentDateZero=calendar.getTime();
    }
    @Deprecated
    public void resetChartXlabelWithType(int type){
        this.datelineRangeType=type;
        if(this.datelineRangeType==DATELINE_RANGE_TYPE_DAY){
            defaultGridNumber_X=96;
            initViewLabel_X();
        }
        if(this.datelineRangeType==DATELINE_RANGE_TYPE_WEEK){
            defaultGridNumber_X=42;
            initViewLabel_X_Week();
        }
        if(this.datelineRangeType==DATELINE_RANGE_TYPE_MONTH){
            // The month has two columns per day, so a 30-day month gives 60 columns, each 12 hours
            // wide.
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(currentDateZero);
            int daysInMonth=calendar.getActualMaximum(Calendar.DATE);
            defaultGridNumber_X=daysInMonth*2;
            initViewLabel_X_Month();
        }
        if(this.datelineRangeType==DATELINE_RANGE_TYPE_YEAR){
            defaultGridNumber_X=24;
            initViewLabel_X_Year();
        }
    }
    @Deprecated
    public void resetChartForTemp(){
        minValueOfData=9999999;
        maxValueOfData=-9999999;
        defaultMaxValue_Y=7;
        defaultMinValue_Y=0;
        fixedDefaultMaxValue_Y=false;
        defaultGridNumber_Y=7;

        ViewHistoryChartGrid viewHistoryChartGrid=findViewById(R.id.inkbirdchart2019_view_chart_grid);
        viewHistoryChartGrid.initGrid(defaultGridNumber_Y, defaultGridNumber_X);

        // Nulling the list and clearing the layout makes initViewLabel_Y build a new set of labels
        // sized to the new division count.
        arrayLabelY=null;
        LinearLayout layoutLabelY=findViewById(R.id.inkbirdchart2019_layout_label_y);
        layoutLabelY.removeAllViews();

        // With no data yet, the auto range for 0..0 with step 1 is min -1 and max 6, labelled 6
        // down to -1.
        initViewLabel_Y(0,0);

        // The old map is walked to detach its views before it is replaced; swapping the map first
        // would leave the old lines in the layout.
        removeAllLine();
        mapViewChartLine=new HashMap<String, ArrayList<ViewHistoryChartLine>>();
    }
    @Deprecated
    public void resetChartForHum(){
        minValueOfData=0;
        maxValueOfData=0;
        defaultMaxValue_Y=100;
        defaultMinValue_Y=0;
        fixedDefaultMaxValue_Y=true;
        defaultGridNumber_Y=5;

        ViewHistoryChartGrid viewHistoryChartGrid=findViewById(R.id.inkbirdchart2019_view_chart_grid);
        viewHistoryChartGrid.initGrid(defaultGridNumber_Y, defaultGridNumber_X);

        arrayLabelY=null;
        LinearLayout layoutLabelY=findViewById(R.id.inkbirdchart2019_layout_label_y);
        layoutLabelY.removeAllViews();


        // Fixed mode skips auto ranging, so the step is (100-0)/5=20 and the labels read 100, 80,
        // 60, 40, 20, 0.
        initViewLabel_Y(0,0);

        removeAllLine();
        mapViewChartLine=new HashMap<String, ArrayList<ViewHistoryChartLine>>();
    }

    /**
     * Shows or hides every segment under the tag; an unknown tag does nothing, and the overlay
     * data is left as it is.
     */
    public void hiddenLine(String tag,boolean showOrHidden){
        if(mapViewChartLine.containsKey(tag)){
            ArrayList<ViewHistoryChartLine> lineNeedToBeRemoved =mapViewChartLine.get(tag);
            for (int i = 0; i< lineNeedToBeRemoved.size(); i++){
                ViewHistoryChartLine line = lineNeedToBeRemoved.get(i);
                if(showOrHidden){
                    line.setVisibility(VISIBLE);
                } else {
                    line.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Detaches every line view from its parent and clears the overlay data. The map itself is not
     * emptied here; the reset methods replace it afterwards.
     */
    public void removeAllLine(){
        for (Object key : mapViewChartLine.keySet()) {
            String tag=key.toString();
            ViewHistoryChartLine lineNeedToBeRemoved=null;
            ArrayList<ViewHistoryChartLine> lineNeedToBeRemoved_arr=mapViewChartLine.get(tag);
            for (int i=0;i<lineNeedToBeRemoved_arr.size();i++) {
                lineNeedToBeRemoved = lineNeedToBeRemoved_arr.get(i);
                ViewGroup parentLayout = (ViewGroup) lineNeedToBeRemoved.getParent();
                parentLayout.removeView(lineNeedToBeRemoved);
            }
        }

        viewHistoryChartTouch.clearChartData();
    }

    /**
     * Draws a flat line at value under the given tag. Its min and max both equal value, so it can
     * widen the auto Y range like any data.
     */
    public void drawHorizontal(String type,float value,int color){
        Map<String,Object> map=new HashMap<String, Object>();
            map.put("min",Float.valueOf(value));
            map.put("max",Float.valueOf(value));

        ArrayList<Map<String,Object>> list=new ArrayList<Map<String, Object>>();

            Map<String,Object> lineData_start=new HashMap<String, Object>();
                // Datelines are in seconds, the same unit the gap-splitting overloads compare
                // against.
                lineData_start.put("dateline",currentDateZero.getTime()/1000);
                lineData_start.put("value",value);
            Map<String,Object> lineData_end=new HashMap<String, Object>();
                // The end point lies 366 days after the origin, so the line spans the day, week,
                // month and year axes alike.
                lineData_end.put("dateline",currentDateZero.getTime()/1000+366*86400);
                lineData_end.put("value",value);

            list.add(lineData_start);
            list.add(lineData_end);

        map.put("list",list);

        // Passes false for the single-line update flag, unlike the public three-argument overload.
        drawLine(map,type,color,false);
    }

    // Splits the data into separate lines wherever consecutive datelines are more than gapInSec apart.
    public void drawLine(Map<String,Object> map,String type,int color,long gapInSec,Boolean isUpdatingSingleLine){

        // A gap of zero or less disables splitting, and the whole map is drawn as one segment.
        if(gapInSec<=0){
            drawLine(map,type,color,isUpdatingSingleLine);
            return;
        }
        // Each node must hold a Long "dateline", or the cast fails; every segment keeps the whole
        // series' min and max, so splitting does not change the Y range.
        ArrayList<Map<String,Object>> list=(ArrayList<Map<String,Object>>) map.get("list");
        ArrayList<Map<String,Object>> currentList=new ArrayList<Map<String, Object>>();
        Long lastDateline=null;
        for(int i=0;i<list.size();i++){
            Map<String,Object> node=list.get(i);
            long dateline=(Long)node.get("dateline");
            if(lastDateline!=null){
                long diff=dateline-lastDateline;
                // With datelines 0, 60, 120, 600, 660 and a gap of 300, the jump 120→600 is 480,
                // so two segments are drawn: 0..120 and 600..660. An empty list draws nothing.
                if(diff>gapInSec){
                        Map<String,Object> mapNew=new HashMap<String, Object>();
                        mapNew.put("min",map.get("min"));
                        mapNew.put("max",map.get("max"));
                        mapNew.put("list",currentList);
                    drawLine(mapNew,type,color,isUpdatingSingleLine);

                        currentList=new ArrayList<Map<String, Object>>();
                }
            }
            currentList.add(node);
            lastDateline=dateline;
        }
        // Flushes the trailing segment.
        if(currentList.size()>0){
            Map<String,Object> mapNew=new HashMap<String, Object>();
                mapNew.put("min",map.get("min"));
                mapNew.put("max",map.get("max"));
            mapNew.put("list",currentList);
            drawLine(mapNew,type,color,isUpdatingSingleLine);
        }
    }

    /**
     * Same splitting as the overload above, but each segment goes through the three-argument
     * drawLine, which passes true for the update flag.
     */
    public void drawLine(Map<String,Object> map,String type,int color,long gapInSec){
        if(gapInSec<=0){
            drawLine(map,type,color);
            return;
        }
        ArrayList<Map<String,Object>> list=(ArrayList<Map<String,Object>>) map.get("list");
        ArrayList<Map<String,Object>> currentList=new ArrayList<Map<String, Object>>();
        Long lastDateline=null;
        for(int i=0;i<list.size();i++){
            Map<String,Object> node=list.get(i);
            long dateline=(Long)node.get("dateline");
            if(lastDateline!=null){
                long diff=dateline-lastDateline;
                if(diff>gapInSec){
                    Map<String,Object> mapNew=new HashMap<String, Object>();
                    mapNew.put("min",map.get("min"));
                    mapNew.put("max",map.get("max"));
                    mapNew.put("list",currentList);
                    drawLine(mapNew,type,color);

                    currentList=new ArrayList<Map<String, Object>>();
                }
            }
            currentList.add(node);
            lastDateline=dateline;
        }
        if(currentList.size()>0){
            Map<String,Object> mapNew=new HashMap<String, Object>();
                mapNew.put("min",map.get("min"));
                mapNew.put("max",map.get("max"));
            mapNew.put("list",currentList);
            drawLine(mapNew,type,color);
        }
    }

    /**
     * Draws the map as one segment with the update flag set to true.
     */
    public void drawLine(Map<String,Object> map,String type,int color){
        drawLine(map,type,color,true);
    }
    /**
     * Widens the data range and rescales the axis and existing lines if needed, then adds one new
     * line view under the tag and feeds the same map to the overlay. Expects Float "min" and
     * "max".
     */
    private void drawLine(Map<String,Object> map,String type,int color,Boolean isUpdatingSingleLine){
        Boolean needToResetY=false;
        float min=(Float)map.get("min");
        float max=(Float)map.get("max");
        // Only widening counts: a map inside the current extremes leaves the axis and existing
        // lines untouched.
        if(min<minValueOfData){
            minValueOfData=min;
            needToResetY=true;
        }
        if(max>maxValueOfData) {
            maxValueOfData=max;
            needToResetY=true;
        }

        // Relabelling runs before the new line is configured, so the new line and all older lines
        // share the updated Y range.
        if(needToResetY&&!fixedDefaultMaxValue_Y){
            initViewLabel_Y(maxValueOfData,minValueOfData);

            if(mapViewChartLine!=null) {
                for (Object key1 : mapViewChartLine.keySet()) {
                    String tag=key1.toString();
                    ArrayList<ViewHistoryChartLine> lineList=mapViewChartLine.get(tag);
                    for (int i=0;i<lineList.size();i++)
                    {
                        ViewHistoryChartLine line=lineList.get(i);
                        line.resetConfigAndRender(defaultGridNumber_Y,defaultGridNumber_X,defaultMaxValue_Y,defaultMinValue_Y);
                    }

                }
            }
        }



        RelativeLayout layoutDrawView=findViewById(R.id.inkbirdchart2019_view_draw_container);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // Each call creates and adds a new view; nothing is replaced, so drawing the same tag
        // twice stacks two lines.
        ViewHistoryChartLine lineView=new ViewHistoryChartLine(context);
            lineView.lineWidth=lineWidth;
            lineView.setCurrentDateZeroAndRangeType(currentDateZero,datelineRangeType);
            lineView.setConfig(defaultGridNumber_Y,defaultGridNumber_X,defaultMaxValue_Y,defaultMinValue_Y);
            lineView.drawDataLine(map,color,isUpdatingSingleLine);
            lineView.setLayoutParams(params);

            layoutDrawView.addView(lineView);

        // Creates the list for a new tag; later calls append to it, so hiddenLine and
        // removeAllLine reach every segment.
        if(!mapViewChartLine.containsKey(type)){
            ArrayList<ViewHistoryChartLine> lineList= new ArrayList<ViewHistoryChartLine>();
            mapViewChartLine.put(type,lineList);
        }

        ArrayList<ViewHistoryChartLine> lineList= mapViewChartLine.get(type);
        lineList.add(lineView);
        mapViewChartLine.put(type,lineList);


            viewHistoryChartTouch.setUnitString(unitString);
            viewHistoryChartTouch.setHour24(showHour24);
            viewHistoryChartTouch.setCurrentDateZeroAndRangeType(currentDateZero,datelineRangeType);
            viewHistoryChartTouch.setConfig(defaultGridNumber_Y,defaultGridNumber_X,defaultMaxValue_Y,defaultMinValue_Y);
            // The overlay is reconfigured with the current axis settings on every draw and brought
            // above the line views so it keeps receiving touches.
            viewHistoryChartTouch.appendChartData(map);
            viewHistoryChartTouch.bringToFront();
            viewHistoryChartTouch.setVisibility(VISIBLE);
    }

    /**
     * Builds the Y labels if they are missing. In auto mode it picks the Y range from the given
     * data extremes, then writes the labels from the top value down in equal integer steps.
     */
    private void initViewLabel_Y(float max_value, float min_value){
        int tagTextColor=Color.parseColor("#9E9E9F");

        // Labels are created only when the list is null; callers that change the division count
        // null it and clear the layout first.
        if(arrayLabelY==null) {
            arrayLabelY=new ArrayList<>();
            LinearLayout layoutLabelY=findViewById(R.id.inkbirdchart2019_layout_label_y);
            LinearLayout.LayoutParams layoutParamsForYfirstAndLast =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,1f);
            LinearLayout.LayoutParams layoutParamsForYothers =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,2f);
            for (int y = 0; y <= defaultGridNumber_Y; y++) {
                TextView textViewTag=new TextView(context);
                    textViewTag.setVisibility(VISIBLE);
                    textViewTag.setGravity(Gravity.CENTER);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    textViewTag.setTextColor(tagTextColor);
                // The last, lowest label gets half weight and bottom gravity; all others get
                // weight 2.
                if(y==defaultGridNumber_Y){
                    textViewTag.setLayoutParams(layoutParamsForYfirstAndLast);
                    textViewTag.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                } else {
                    textViewTag.setLayoutParams(layoutParamsForYothers);
                }

                layoutLabelY.addView(textViewTag);
                arrayLabelY.add(textViewTag);
            }
        }

        int defaultTextNumber =defaultGridNumber_Y;

        if(!fixedDefaultMaxValue_Y){
            // Tries steps from small to large and keeps the first whose range strictly contains
            // the data. If none does, the step of 1000 tried last stays in effect.
            int[] configArr={1,5,10,25,50,100,150,200,250,500,1000};
            for(int i=0;i<configArr.length;i++){
                int configNow=configArr[i];//value step per grid line

                int z=(int)min_value;
                // The minimum is the data minimum truncated to a multiple of the step, less one
                // step. Data 12.3..48.7 over 7 divisions: step 10 gives 12-2-10=0 and 0+70=70,
                // which contains the data, giving labels 70 to 0 by 10.
                int new_default_min_value=z-z%configNow-configNow;
                int new_default_max_value= new_default_min_value+ configNow*defaultTextNumber;

                defaultMaxValue_Y=new_default_max_value;
                defaultMinValue_Y=new_default_min_value;

                // Steps 1 (11..18) and 5 (5..40) fail for that example because their maximum does
                // not exceed 48.7.
                if(new_default_min_value<min_value&&new_default_max_value>max_value){
                    break;
                }
            }

            // Caps are applied after the step search, so a capped range no longer needs to be a
            // multiple of the step.
            if(maxAutoResizeY !=null&&defaultMaxValue_Y> maxAutoResizeY.intValue()){
                defaultMaxValue_Y=maxAutoResizeY.intValue();
            }
            if(minAutoResizeY !=null&&defaultMinValue_Y< minAutoResizeY.intValue()){
                defaultMinValue_Y=minAutoResizeY.intValue();
            }

        }

        // Integer division: a range of 65..0 over 7 divisions gives a step of 9, so the labels
        // read 65, 56, ..., 2.
        int itemDistance=(defaultMaxValue_Y-defaultMinValue_Y)/ defaultGridNumber_Y;

        for(int y=0;y<arrayLabelY.size();y++){
            TextView tv=arrayLabelY.get(y);
            tv.setText(String.valueOf(defaultMaxValue_Y -y*itemDistance));
        }
    }
    /**
     * Rebuilds the X labels for one day starting at the origin, one label per column boundary. The
     * first and last labels are left blank.
     */
    private void initViewLabel_X(){
        int tagTextColor=Color.parseColor("#9E9E9F");

        // Old labels are always dropped, so the new list always matches the current column count.
        if(arrayLabelX!=null){
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            layoutLabelX.removeAllViews();
            arrayLabelX=null;
        }

        if(arrayLabelX==null) {
            arrayLabelX=new ArrayList<>();
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            LinearLayout.LayoutParams layoutParamsFirstAndLast=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
            LinearLayout.LayoutParams layoutParamsOthers=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 2f);

            for (int x = 0; x <= defaultGridNumber_X; x++) {
                TextView textViewTag=new TextView(context);
                    textViewTag.setVisibility(VISIBLE);
                    textViewTag.setGravity(Gravity.CENTER);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                    textViewTag.setTextColor(tagTextColor);
                // End labels get weight 1 and the rest weight 2, for a total of 2N. This centres
                // label x at exactly x/N of the width, on its grid line.
                if(x==0|| x ==defaultGridNumber_X){
                    textViewTag.setLayoutParams(layoutParamsFirstAndLast);
                } else {
                    textViewTag.setLayoutParams(layoutParamsOthers);
                }
                layoutLabelX.addView(textViewTag);
                arrayLabelX.add(textViewTag);
            }
        }
        int gapForTagXs=1;
        int addForTagXnowTime=0;

        Date currentDate=currentDateZero;
        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);

        //get 00:00 of today

        Date todayZero= now.getTime();
        long timeInMILsecTodayZero=todayZero.getTime();

        long oneDayInMiliSec=24*60*60*1000;

        // This value is in milliseconds. For a day, 86,400,000 / 96 gives
        // 900,000, which is 15 minutes per column.
        long oneGapInMiliSec=oneDayInMiliSec/ defaultGridNumber_X;
        // Starts at 1 and stops before the last index, so the labels at both ends keep no text.
        for(int x=gapForTagXs+addForTagXnowTime;x< arrayLabelX.size()-1;x++) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            if(!showHour24){
                sdf = new SimpleDateFormat("hh:mm a");
            }
            // Label x is origin plus x columns; with 96 columns, x=4 gives 01:00.
            Date dt=new Date(timeInMILsecTodayZero+x*oneGapInMiliSec);

            // Each label is also printed to standard output.
            System.out.println(sdf.format(dt));
            String label=sdf.format(dt);
            TextView tv=arrayLabelX.get(x);
            tv.setText(label);
        }
    }
    /**
     * Same layout as the day labels, but spread over seven days from the origin. Each label shows
     * the weekday name above the time.
     */
    private void initViewLabel_X_Week(){
        int tagTextColor=Color.parseColor("#9E9E9F");

        if(arrayLabelX!=null){
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            layoutLabelX.removeAllViews();
            arrayLabelX=null;
        }

        if(arrayLabelX==null) {
            arrayLabelX=new ArrayList<>();
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            LinearLayout.LayoutParams layoutParamsFirstAndLast=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
            LinearLayout.LayoutParams layoutParamsOthers=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 2f);

            for (int x = 0; x <= defaultGridNumber_X; x++) {
                TextView textViewTag=new TextView(context);
                    textViewTag.setVisibility(VISIBLE);
                    textViewTag.setGravity(Gravity.CENTER);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                    textViewTag.setTextColor(tagTextColor);
                if(x==0|| x ==defaultGridNumber_X){
                    textViewTag.setLayoutParams(layoutParamsFirstAndLast);
                } else {
                    textViewTag.setLayoutParams(layoutParamsOthers);
                }
                layoutLabelX.addView(textViewTag);
                arrayLabelX.add(textViewTag);
            }
        }
        int gapForTagXs=1;
        int addForTagXnowTime=0;

        Date currentDate=currentDateZero;
        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);

        //get 00:00 of today

        Date todayZero= now.getTime();
        long timeInMILsecTodayZero=todayZero.getTime();

        long oneDayInMiliSec=24*60*60*1000;

        // With 42 columns: 86,400,000×7/42 = 14,400,000 ms, i.e. 4 hours per column.
        long oneGapInMiliSec=oneDayInMiliSec*7/ defaultGridNumber_X;
        for(int x=gapForTagXs+addForTagXnowTime;x< arrayLabelX.size()-1;x++) {
            // The newline inside the pattern is copied as-is, putting the weekday and the time on
            // two lines.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE\nHH:mm");
            if(!showHour24){
                sdf = new SimpleDateFormat("EEE\nhh:mm a");
            }
            Date dt=new Date(timeInMILsecTodayZero+x*oneGapInMiliSec);

            System.out.println(sdf.format(dt));
            String label=sdf.format(dt);
            TextView tv=arrayLabelX.get(x);
            tv.setText(label);
        }

    }
    /**
     * Same layout, but spread over as many days as the origin's month has, starting at the origin
     * rather than at the first of the month.
     */
    private void initViewLabel_X_Month(){
        int tagTextColor=Color.parseColor("#9E9E9F");

        if(arrayLabelX!=null){
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            layoutLabelX.removeAllViews();
            arrayLabelX=null;
        }

        if(arrayLabelX==null) {
            arrayLabelX=new ArrayList<>();
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            LinearLayout.LayoutParams layoutParamsFirstAndLast=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
            LinearLayout.LayoutParams layoutParamsOthers=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 2f);

            for (int x = 0; x <= defaultGridNumber_X; x++) {
                TextView textViewTag=new TextView(context);
                    textViewTag.setVisibility(VISIBLE);
                    textViewTag.setGravity(Gravity.CENTER);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                    textViewTag.setTextColor(tagTextColor);
                if(x==0|| x ==defaultGridNumber_X){
                    textViewTag.setLayoutParams(layoutParamsFirstAndLast);
                } else {
                    textViewTag.setLayoutParams(layoutParamsOthers);
                }
                layoutLabelX.addView(textViewTag);
                arrayLabelX.add(textViewTag);
            }
        }
        int gapForTagXs=1;
        int addForTagXnowTime=0;

        Date currentDate=currentDateZero;
        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);

        // Number of days in the origin's month, such as 28 for a non-leap February.
        int currentDate_defaulByMonth=now.getActualMaximum(Calendar.DATE);

        //get 00:00 of today

        Date todayZero= now.getTime();
        long timeInMILsecTodayZero=todayZero.getTime();

        long oneDayInMiliSec=24*60*60*1000;



        // The column count is twice the day count, so each column is 12 hours: 30 days ×
        // 86,400,000 / 60 = 43,200,000 ms.
        long oneGapInMiliSec=oneDayInMiliSec*currentDate_defaulByMonth/ defaultGridNumber_X;
        for(int x=gapForTagXs+addForTagXnowTime;x< arrayLabelX.size()-1;x++) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd\nHH:mm");
            if(!showHour24){
                sdf = new SimpleDateFormat("MMM dd\nhh:mm a");
            }
            Date dt=new Date(timeInMILsecTodayZero+x*oneGapInMiliSec);

            System.out.println(sdf.format(dt));
            String label=sdf.format(dt);
            label=label.replace("\\\n",System.getProperty("line.separator"));
            TextView tv=arrayLabelX.get(x);
            tv.setText(label);
        }

    }
    /**
     * Same layout, but spread over the number of days in the origin's year, starting at the
     * origin.
     */
    private void initViewLabel_X_Year(){
        int tagTextColor=Color.parseColor("#9E9E9F");

        if(arrayLabelX!=null){
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            layoutLabelX.removeAllViews();
            arrayLabelX=null;
        }

        if(arrayLabelX==null) {
            arrayLabelX=new ArrayList<>();
            LinearLayout layoutLabelX=findViewById(R.id.inkbirdchart2019_layout_label_x);
            LinearLayout.LayoutParams layoutParamsFirstAndLast=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 1f);
            LinearLayout.LayoutParams layoutParamsOthers=new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT, 2f);

            for (int x = 0; x <= defaultGridNumber_X; x++) {
                TextView textViewTag=new TextView(context);
                    textViewTag.setVisibility(VISIBLE);
                    textViewTag.setGravity(Gravity.CENTER);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
                    textViewTag.setTextColor(tagTextColor);
                if(x==0|| x ==defaultGridNumber_X){
                    textViewTag.setLayoutParams(layoutParamsFirstAndLast);
                } else {
                    textViewTag.setLayoutParams(layoutParamsOthers);
                }
                layoutLabelX.addView(textViewTag);
                arrayLabelX.add(textViewTag);
            }
        }
        int gapForTagXs=1;
        int addForTagXnowTime=0;

        Date currentDate=currentDateZero;
        Calendar now = Calendar.getInstance();
        now.setTime(currentDate);

        // 365 or 366 depending on the origin's year.
        int currentDate_defaulByMonth=now.getActualMaximum(Calendar.DAY_OF_YEAR);

        //get 00:00 of today

        Date todayZero= now.getTime();
        long timeInMILsecTodayZero=todayZero.getTime();

        long oneDayInMiliSec=24*60*60*1000;



        // With 24 columns in a 365-day year: 31,536,000,000/24 = 1,314,000,000 ms, about 15 days 5
        // hours per column.
        long oneGapInMiliSec=oneDayInMiliSec*currentDate_defaulByMonth/ defaultGridNumber_X;
        for(int x=gapForTagXs+addForTagXnowTime;x< arrayLabelX.size()-1;x++) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd\nHH:mm");
            if(!showHour24){
                sdf = new SimpleDateFormat("MMM dd\nhh:mm a");
            }
            Date dt=new Date(timeInMILsecTodayZero+x*oneGapInMiliSec);

            System.out.println(sdf.format(dt));
            String label=sdf.format(dt);
            TextView tv=arrayLabelX.get(x);
            tv.setText(label);
        }

    }

    /**
     * Main reset entry: sets the display options, origin date, X range type and Y axis mode, then
     * rebuilds the grid and labels and removes all lines and overlay data.
     */
    public void setOrResetWithInitData(int datelineRangeType,Date now,int gridNumber_Y,int max,int min,
                                       boolean fixedDefaultMaxValue_Y,String unitString,boolean showHour24){

        // Set first because resetChartXlabelWithType reads showHour24 when formatting the labels.
        this.showHour24=showHour24;
        this.unitString=unitString;


        // The origin must be in place before the X labels are built, since they, and the month
        // column count, are derived from it.
        this.setCurrentDate(now);
        this.resetChartXlabelWithType(datelineRangeType);

        this.minValueOfData=9999999;
        this.maxValueOfData=-9999999;
        this.defaultMaxValue_Y=max;
        this.defaultMinValue_Y=min;
        // In auto mode the given max and min are discarded. With the data extremes reset,
        // initViewLabel_Y(0,0) produces -1 up to gridNumber_Y-1, e.g. -1..6 for 7 divisions.
        if(!fixedDefaultMaxValue_Y){
            this.defaultMaxValue_Y=0;
            this.defaultMinValue_Y=0;
        }
        this.fixedDefaultMaxValue_Y=fixedDefaultMaxValue_Y;
        this.defaultGridNumber_Y=gridNumber_Y;

        // The grid is re-initialised here because resetChartXlabelWithType changes the X column
        // count without updating the grid.
        ViewHistoryChartGrid viewHistoryChartGrid=findViewById(R.id.inkbirdchart2019_view_chart_grid);
        viewHistoryChartGrid.initGrid(defaultGridNumber_Y, defaultGridNumber_X);

        arrayLabelY=null;
        LinearLayout layoutLabelY=findViewById(R.id.inkbirdchart2019_layout_label_y);
        layoutLabelY.removeAllViews();

        // In fixed mode this only writes labels for the given max..min; in auto mode it also
        // computes the starting range.
        initViewLabel_Y(0,0);

        // Lines are detached using the old map before it is replaced, as in the other reset
        // methods.
        removeAllLine();
        mapViewChartLine=new HashMap<String, ArrayList<ViewHistoryChartLine>>();

    }

}
