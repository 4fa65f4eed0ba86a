/*
 * Provides a three-way selector that recolours three labels and slides an indicator under the
 * chosen one. A tap on a button reaches its action method through initDATA's click handlers. That
 * method gives its own label the primary colour and dims the other two, then notifies the optional
 * listener, then animates the slider. The slider stays hidden until its first positioning runs,
 * and the constructor places it under the left third without recolouring any label or calling the
 * listener.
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

public class ViewHistoryRangeSelection extends RelativeLayout {

    /**
     * Hidden in the constructor and shown only once actionSlider finds a non-zero width, so it
     * never appears at its unpositioned spot.
     */
    public RelativeLayout viewSlider;

    public View btn_all;
    public View btn_normal;
    public View btn_exceed;

    public TextView text_all;
    public TextView text_normal;
    public TextView text_exceed;

    /**
     * Optional; each action method null-checks it, so it can be assigned any time after
     * construction, and its callback fires before the slider animation is queued.
     */
    public ViewHistoryRangeSelectionListener listener;

    public ViewHistoryRangeSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching the layout to this view must happen before the findViewById calls below, which
        // need these ids in the inflated layout.
        inflater.inflate(R.layout.view_history_range_selection, this, true);

        viewSlider = findViewById(R.id.slider);
        viewSlider.setVisibility(View.GONE);

        btn_all = findViewById(R.id.btn_all);
        btn_normal = findViewById(R.id.btn_normal);
        btn_exceed = findViewById(R.id.btn_exceed);

        text_all = findViewById(R.id.text_all);
        text_normal = findViewById(R.id.text_normal);
        text_exceed = findViewById(R.id.text_exceed);

        initDATA();
        // Puts the slider under the left third on first layout; the labels keep their layout
        // colours until an action method runs.
        actionSlider(0);
    }

    private void initDATA(){
        btn_all.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnAll();
            }
        });
        btn_normal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnNormal();
            }
        });
        btn_exceed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionBtnExceed();
            }
        });

    }


    /**
     * Public, so callers can select an option in code through the same path as a tap, listener
     * callback included.
     */
    public void actionBtnAll(){
        text_all.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        text_normal.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_exceed.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(listener!=null) listener.onBtnAllClick();

        actionSlider(0);
    }

    public void actionBtnNormal(){
        text_all.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_normal.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        text_exceed.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(listener!=null) listener.onBtnNormalClick();
        actionSlider(1);
    }

    public void actionBtnExceed(){
        text_all.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_normal.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        text_exceed.setTextColor(getResources().getColor(R.color.EB_colorPrimary));

        if(listener!=null) listener.onBtnExceedClick();
        actionSlider(2);
    }


    /**
     * Index 0, 1 and 2 select the left, middle and right thirds. The work is posted to the view
     * because getWidth() is 0 before the first layout pass; while the view is detached the posts
     * wait in its own queue until it is attached.
     */
    private void actionSlider(final int index){

        post(new Runnable() {
            public void run() {
                // While the view is attached but not laid out, this re-posts every 300 ms.
                if (getWidth() != 0 ) {

                    viewSlider = findViewById(R.id.slider);
                    viewSlider.setVisibility(View.VISIBLE);

                    final LayoutParams layoutParams = (LayoutParams)viewSlider.getLayoutParams();

                    // Center the slider under the selected third of the view
                    int Width = layoutParams.width;
                    // With a width of 300 and a slider 40 wide, index 1 gives end 200 and start
                    // 50, so translationX is 130 and the slider's centre lands at 150, the middle
                    // third's centre, taking its laid-out left edge as 0; a width of 301 still
                    // gives thirds of 100.
                    int end = (getWidth()/3) * index + (getWidth()/3);
                    int start = (getWidth()/3)/2;
                    int viewCenterX =  end - start - Width/2;
                    // Given one value, the animator starts from the current translationX, so each
                    // new selection slides from where the last one ended.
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
     * Exactly one of these fires per action method call, whether from a tap or a direct call.
     */
    public interface ViewHistoryRangeSelectionListener {
        public void onBtnAllClick();
        public void onBtnNormalClick();
        public void onBtnExceedClick();
    }


}
