// Stand-in, written for this project: the bottom menu of a dialog library that no reachable registry serves.
package com.kongzue.dialog.v2;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kongzue.dialog.listener.OnMenuItemClickListener;

import java.util.List;

/**
 * A small stand-in written for this project for the kongzue dialog library, which can't be had
 * from any reachable registry. Only what the app calls is here.
 *
 * A sheet at the bottom of the screen listing the items, with an optional cancel button below
 * them. Tapping an item closes the sheet and reports the item; cancel, Back or a tap outside
 * close it without a report. The views are made in code, so no app resources are needed.
 */
public class BottomMenu {
    private static final int TEXT_COLOR = 0xFF1E88E5;
    private static final int DIVIDER_COLOR = 0xFFDDDDDD;

    public static void show(Activity activity, List<String> menuItems, final OnMenuItemClickListener listener,
                            boolean showCancel, String cancelText) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int margin = dp(activity, 8);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout itemsBox = new LinearLayout(activity);
        itemsBox.setOrientation(LinearLayout.VERTICAL);
        itemsBox.setBackground(roundWhite(activity));
        for (int i = 0; i < menuItems.size(); i++) {
            if (i > 0) {
                View divider = new View(activity);
                divider.setBackgroundColor(DIVIDER_COLOR);
                itemsBox.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            final String text = menuItems.get(i);
            final int index = i;
            TextView item = makeRow(activity, text);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    listener.onClick(text, index);
                }
            });
            itemsBox.addView(item);
        }
        root.addView(itemsBox);

        if (showCancel) {
            TextView cancel = makeRow(activity, cancelText);
            cancel.setTypeface(Typeface.DEFAULT_BOLD);
            cancel.setBackground(roundWhite(activity));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52));
            lp.topMargin = margin;
            root.addView(cancel, lp);
        }

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private static TextView makeRow(Activity activity, String text) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(TEXT_COLOR);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        return row;
    }

    private static GradientDrawable roundWhite(Activity activity) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(activity, 10));
        return bg;
    }

    private static int dp(Activity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
