package com.valbenia.ibst1.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.valbenia.ibst1.lib.LanguageUtil;

/**
 * Base of every screen, in the saved language. onCreate runs initParms(intent extras), sets the
 * content view from bindView() or else bindLayout(), then initView, setListener and doBusiness.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    /**
     * The screen's extras (an empty bundle when it was started without any).
     */
    public abstract void initParms(Bundle parms);

    public abstract int bindLayout();

    /**
     * A ready view to show, or null to inflate bindLayout().
     */
    public abstract View bindView();

    public abstract void initView(View view);

    public abstract void setListener();

    public abstract void doBusiness(Context mContext);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes resources resolve in the saved language from the first
        // inflation.
        super.attachBaseContext(LanguageUtil.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any layout is inflated, so the views built below use the saved language.
        LanguageUtil.applyLanguage(getResources());
        Bundle parms = getIntent().getExtras();
        // initParms never receives null, so subclasses can read the bundle without a null check.
        initParms(parms != null ? parms : new Bundle());
        View contentView = bindView();
        if (contentView != null) {
            setContentView(contentView);
        } else {
            setContentView(bindLayout());
            // With a layout id, the inflated root is the first child of the content frame, so
            // initView gets the same kind of view as with bindView.
            contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        }
        initView(contentView);
        setListener();
        doBusiness(this);
    }

    public void startActivity(Class<?> clz) {
        startActivity(new Intent(this, clz));
    }

    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public void startActivityForResult(Class<?> clz, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }
}
