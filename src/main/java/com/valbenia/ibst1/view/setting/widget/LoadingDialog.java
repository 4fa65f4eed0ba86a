package com.valbenia.ibst1.view.setting.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.valbenia.ibst1.R;

/**
 * A small dialog with a spinner and a line of text, shown while a long operation runs. It
 * cannot be cancelled by the user; the caller dismisses it when the work is done.
 */
public class LoadingDialog extends Dialog {

    private TextView textView;

    public LoadingDialog(Context context) {
        super(context, R.style.NormalDialog);
        setContentView(R.layout.dialog_loading);
        // setCancelable(false) blocks the back key and setCanceledOnTouchOutside(false) blocks
        // taps outside; only dismiss() closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Found after setContentView, since the view exists only from then on.
        textView = findViewById(R.id.loading_tv_text);
    }

    public void setDialogText(String text) {
        textView.setText(text);
    }
}
