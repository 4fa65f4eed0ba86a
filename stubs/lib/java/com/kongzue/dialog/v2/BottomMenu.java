// Stand-in, written for this project: the bottom menu of a dialog library that no reachable registry serves.
package com.kongzue.dialog.v2;

import android.app.Activity;
import android.app.Dialog;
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
 * A sheet at the bottom of the screen listing the items, with an optional cancel button below
 * them. Tapping an item closes the sheet and reports the item; cancel, Back or a tap outside
 * close it without a report. The views are made in code, so no app resources are needed.
 */
public class BottomMenu {

    public static void show(Activity activity, List<String> menuItems, final OnMenuItemClickListener listener,
                            boolean showCancel, String cancelText) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < menuItems.size(); i++) {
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
            root.addView(item);
        }

        if (showCancel) {
            TextView cancel = makeRow(activity, cancelText);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            root.addView(cancel);
        }

        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private static TextView makeRow(Activity activity, String text) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setGravity(Gravity.CENTER);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        return row;
    }

    private static int dp(Activity activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
