/*
 * Provides a three-way selector for a time span that highlights one label and slides an indicator
 * under it, working like ViewHistoryRangeSelection. Each action method recolours the three labels,
 * tells the optional listener, then animates the slider. Day maps to index 2 (the right third),
 * week to 1 and month to 0. The constructor starts the slider under the right third without
 * recolouring any label or calling the listener.
 */
package com.valbenia.ibst1.view.history.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.R;

public class ViewTimeRangeSelection extends RelativeLayout {

    public RelativeLayout viewSlider;

    public View btn_day;
    public View btn_week;
    public View btn_month;

    public TextView text_day;
    public TextView text_week;
    public TextView text_month;

    /**
     * Optional; null-checked in each action, and its callback is made before the slider animation
     * is queued.
     */
    public ViewTimeRangeSelectionListener listener;

    public ViewTimeRangeSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_time_range_selection, this, true);

        viewSlider = findViewById(R.id.slider);
        viewSlider.setVisibility(View.GONE);

        btn_day = findViewById(R.id.btn_day);
        btn_week = findViewById(R.id.btn_week);
        btn_month = findViewById(R.id.btn_month);

        text_day = findViewById(R.id.text_day);
        text_week = findViewById(R.id.text_week);
        text_month = findViewById(R.id.text_month);

        initDATA();
        // Index 2 is the right third, the day position, so the indicator starts there once the
        // view has a width.
        actionSlider(2);
    }


    private void initDATA(){
        btn_day.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnDay();
            }
        });
        text_week.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnWeek();
            }
        });
        text_month.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnMonth();
            }
        });
    }


    /**
     * Public, so callers can switch the span in code, which also fires the listener.
     */
    public void actionBtnDay(){
        text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(listener!=null) listener.onBtnDayClick();
        actionSlider(2);
    }

    public void actionBtnWeek(){
        text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(listener!=null) listener.onBtnWeekClick();
        actionSlider(1);
    }

    public void actionBtnMonth(){
        text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimary));

        if(listener!=null) listener.onBtnMonthClick();
        actionSlider(0);
    }


    /**
     * Posted to the view because getWidth() is 0 until layout. A 0 width causes a retry every
     * 300 ms while the view is attached; a detached view keeps the retry in its own queue until
     * it is attached.
     */
    private void actionSlider(final int index){

        post(new Runnable() {
            public void run() {
                if (getWidth() != 0 ) {

                    viewSlider = findViewById(R.id.slider);
                    viewSlider.setVisibility(View.VISIBLE);

                    final LayoutParams layoutParams = (LayoutParams)viewSlider.getLayoutParams();

                    // Center the slider under the selected third of the view
                    int Width = layoutParams.width;
                    // For width 300 and a slider 40 wide, index 2 gives end 300 and start 50, so
                    // translationX is 230 and the centre sits at 250, the right third's centre,
                    // taking a laid-out left edge of 0; index 0 gives 30.
                    int end = (getWidth()/3) * index + (getWidth()/3);
                    int start = (getWidth()/3)/2;
                    int viewCenterX =  end - start - Width/2;
                    // Given one value, the animator starts from the current translationX, so
                    // switching spans slides from the previous position.
                    ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(viewSlider, "translationX",viewCenterX);
                    positionAnimator.setDuration(300);
                    positionAnimator.start();
                }else{
                    // Not laid out yet; retry later
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionSlider(index);
                        }
                    },300);
                }
            }
        });

    }

    /**
     * One callback fires per action method call, whether from a tap or a direct call.
     */
    public interface ViewTimeRangeSelectionListener {
        public void onBtnDayClick();
        public void onBtnWeekClick();
        public void onBtnMonthClick();
    }

}
