/*
 * Shows the flash layout for one second, then opens the home screen and finishes itself so it does
 * not stay on the back stack. doBusiness posts the delayed start and onDestroy removes it, so a
 * screen closed within that second never launches the home screen.
 */
package com.valbenia.ibst1.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.view.home.HomeActivity;

public class FlashActivity extends BaseActivity {
    /**
     * Posts runnableToStart; onDestroy cancels it through this same instance.
     */
    private Handler handler = new Handler();

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public int bindLayout() {
        return R.layout.activity_flash;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initView(View view) {

    }

    @Override
    public void setListener() {

    }

    @Override
    public void doBusiness(Context mContext) {
        handler.postDelayed(runnableToStart,1000);
    }


    private Runnable runnableToStart = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            finish();
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnableToStart);
    }
}
