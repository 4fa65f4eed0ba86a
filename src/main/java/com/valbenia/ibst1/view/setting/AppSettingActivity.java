/*
 * Shows the app settings screen: the current language title, a fixed version string and a
 * Celsius/Fahrenheit toggle, plus rows that open other screens. initView looks up the views that
 * doBusiness fills and setListener wires. The unit toggle reads and writes the temperature unit
 * held by MainApplication. The language row opens AppSettingLanguageActivity, which stores the
 * language code this screen reads.
 */
package com.valbenia.ibst1.view.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.lib.LanguageUtil;
import com.valbenia.ibst1.lib.SimpleSharedPreferences;

import info.hoang8f.android.segmented.SegmentedGroup;

public class AppSettingActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_back;
    private RelativeLayout rl_language,rl_help;
    private TextView tv_language,tv_version;
    private SegmentedGroup segmentedCF;
    @Override
    public int bindLayout() {
        return R.layout.activity_app_setting;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public void initView(View view) {
        iv_back=findViewById(R.id.app_set_iv_back);
        rl_language=findViewById(R.id.app_set_rl_language);
        rl_help=findViewById(R.id.app_set_rl_help);
        tv_language=findViewById(R.id.app_set_tv_language);
        tv_version=findViewById(R.id.app_set_tv_version);
        segmentedCF=findViewById(R.id.app_set_segmentedGroup);
    }

    @Override
    public void doBusiness(Context mContext) {
        tv_version.setText("1.0.3");
        // Reads the same "language" key that AppSettingLanguageActivity writes; with nothing
        // stored it falls back to "en", so a fresh install shows the English title.
        String code = SimpleSharedPreferences.getString("language", "en");
        tv_language.setText(LanguageUtil.getLanguageTitle(code));
        // Only the exact string "C" selects Celsius; any other stored value, such as "F", checks
        // the Fahrenheit button.
        if (MainApplication.getIntance().getTempUnit().equals("C")){
            segmentedCF.check(R.id.app_set_rb_unitC);
        }else {
            segmentedCF.check(R.id.app_set_rb_unitF);
        }
        // The listener is attached after the initial check so that restoring the saved unit does
        // not call saveTempUnit again; every later change saves "C" for the Celsius button and "F"
        // for any other.
        segmentedCF.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.app_set_rb_unitC){
                    MainApplication.getIntance().saveTempUnit("C");
                }else {
                    MainApplication.getIntance().saveTempUnit("F");
                }
            }
        });
    }

    @Override
    public void setListener() {
        iv_back.setOnClickListener(AppSettingActivity.this);
        rl_language.setOnClickListener(AppSettingActivity.this);
        rl_help.setOnClickListener(AppSettingActivity.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_set_iv_back:
                finish();
                break;
            case R.id.app_set_rl_language:
                startActivity(AppSettingLanguageActivity.class);
                break;
        }
    }
}
