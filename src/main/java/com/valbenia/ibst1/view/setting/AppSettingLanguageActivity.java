/*
 * Lets the user pick the app language from a list of eight localized names and stores the choice
 * as a short code. doBusiness builds the list, highlights the entry for the stored code and maps a
 * tapped position to a code. A bottom menu then asks for confirmation, and only on confirm is the
 * code saved and the UI restarted. The position order in getLanguageValue, onItemClick and
 * setDefaultCountrySelect must stay identical.
 */
package com.valbenia.ibst1.view.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.lib.SimpleSharedPreferences;
import com.valbenia.ibst1.view.home.HomeActivity;
import com.valbenia.ibst1.view.setting.adapter.LanguagesAdapter;
import com.kongzue.dialog.listener.OnMenuItemClickListener;
import com.kongzue.dialog.v2.BottomMenu;
import com.kongzue.dialog.v2.DialogSettings;

import java.util.ArrayList;
import java.util.List;

public class AppSettingLanguageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_back;
    private ListView lv_lanList;
    /**
     * Display names filled by getLanguageValue; each entry's index is the position that the click
     * handler and setDefaultCountrySelect translate to and from a language code.
     */
    private List<String> languages = new ArrayList<>();
    private LanguagesAdapter adapter;
    public static final String SP_NAME="name";
    public static final String LANGUAGE="language";
    @Override
    public int bindLayout() {
        return R.layout.activity_app_setting_language;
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
        iv_back = findViewById(R.id.language_tv_back);
        lv_lanList = findViewById(R.id.language_lv_lanList);
    }

    /**
     * Appends in a fixed order, English at 0 through Chinese at 7; adding or reordering an entry
     * here needs matching changes in both position-to-code switches.
     */
    private void getLanguageValue() {
        languages.add(getResources().getString(R.string.activity_lanaguage_English));
        languages.add(getResources().getString(R.string.activity_lanaguage_French));
        languages.add(getResources().getString(R.string.activity_lanaguage_Italian));
        languages.add(getResources().getString(R.string.activity_lanaguage_Russian));
        languages.add(getResources().getString(R.string.activity_lanaguage_Japanese));
        languages.add(getResources().getString(R.string.activity_lanaguage_Spanish));
        languages.add(getResources().getString(R.string.activity_lanaguage_German));
        languages.add(getResources().getString(R.string.activity_lanaguage_Chinese));
    }

    @Override
    public void doBusiness(Context mContext) {
        getLanguageValue();
        adapter=new LanguagesAdapter(mContext,languages);
        lv_lanList.setAdapter(adapter);
        // Same key that AppSettingActivity reads for its language title; "en" is used when nothing
        // is stored yet.
        String language = SimpleSharedPreferences.getString(LANGUAGE, "en");
        Log.i(TAG, "doBusiness: "+language);
        setDefaultCountrySelect(language);
        lv_lanList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemClick: "+position);
                // A tap changes nothing by itself; it only opens the confirmation menu for the
                // tapped entry's code, e.g. position 4 passes "ja".
                switch (position){
                    case 0:
                        onMenuItemSelected("en");
                        break;
                    case 1:
                        onMenuItemSelected("fr");
                        break;
                    case 2:
                        onMenuItemSelected("it");
                        break;
                    case 3:
                        onMenuItemSelected("ru");
                        break;
                    case 4:
                        onMenuItemSelected("ja");
                        break;
                    case 5:
                        onMenuItemSelected("es");
                        break;
                    case 6:
                        onMenuItemSelected("de");
                        break;
                    case 7:
                        onMenuItemSelected("zh");
                        break;
                }
            }
        });
    }
    /**
     * Converts the stored code back to a list index, e.g. "es" marks index 5; a code not listed
     * here leaves the adapter without a default selection.
     */
    private void setDefaultCountrySelect(String language) {
        switch (language) {
            case "en":
                adapter.setDefSelect(0);
                break;
            case "fr":
                adapter.setDefSelect(1);
                break;
            case "it":
                adapter.setDefSelect(2);
                break;
            case "ru":
                adapter.setDefSelect(3);
                break;
            case "ja":
                adapter.setDefSelect(4);
                break;
            case "es":
                adapter.setDefSelect(5);
                break;
            case "de":
                adapter.setDefSelect(6);
                break;
            case "zh":
                adapter.setDefSelect(7);
                break;
        }
    }
    @Override
    public void setListener() {
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.language_tv_back:
                finish();
                break;
        }
    }

    /**
     * local is final so the anonymous listener can capture it; the menu holds a single confirm
     * item, and tapping it is the only path to changeLanguage, while the cancel button leaves the
     * setting unchanged.
     */
    private void onMenuItemSelected(final String local) {
        List<String> menuItem = new ArrayList<>();
        menuItem.add(getResources().getString(R.string.btn_confirm));
        // DialogSettings.style is a static field, so this value also stays in force for any dialog
        // shown afterwards.
        DialogSettings.style= 1;
        BottomMenu.show(this, menuItem, new OnMenuItemClickListener() {
            @Override
            public void onClick(String text, int index) {
                changeLanguage(local);
            }
        },true,getResources().getString(R.string.btn_cancel));
    }
    private void changeLanguage(String language) {
        // The code is written before the restart so the rebuilt screens read the new value.
        SimpleSharedPreferences.putString(LANGUAGE, language);
        rebot();
    }
    // Restarts the UI so the newly chosen language takes effect
    private void rebot() {
        // From Android 7.0 on, the task is cleared and HomeActivity started fresh so every screen
        // is rebuilt; older versions only recreate this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            finish();
        } else {
            this.recreate();
        }
    }
}
