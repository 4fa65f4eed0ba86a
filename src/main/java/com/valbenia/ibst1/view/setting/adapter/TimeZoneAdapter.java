/*
 * Binds each offset to a row and checks its radio button when the offset equals current, which
 * holds an offset value rather than a position. A click updates current, rebinds all rows so the
 * old check clears, then passes the position on; the caller reads the offset with
 * list.get(position).
 */
package com.valbenia.ibst1.view.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valbenia.ibst1.R;

import java.util.List;

/**
 * Lists time zone offsets in whole hours as "GMT+8" / "GMT-11" and marks the current one. A tap
 * on a row reports its position through TimeZoneCallBack.
 */
public class TimeZoneAdapter extends BaseAdapter {

    private Context context;
    private List<Integer> list;
    private int current;
    private TimeZoneCallBack callBack;

    public TimeZoneAdapter(Context context, List<Integer> list, int current, TimeZoneCallBack callBack) {
        this.context = context;
        this.list = list;
        // An offset that is not in the list leaves every row unchecked; two equal offsets in the
        // list would both show checked.
        this.current = current;
        this.callBack = callBack;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_timezone, parent, false);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.timezone_tv_name);
            holder.checkButton = convertView.findViewById(R.id.timezone_rb_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Non-negative offsets get an explicit "+", negative ones print their own minus sign.
        int zone = list.get(position);
        holder.nameText.setText(zone >= 0 ? "GMT+" + zone : "GMT" + zone);
        holder.checkButton.setChecked(zone == current);
        // A new listener is set on every bind with the final position, so a recycled row reports
        // the row it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before notifyDataSetChanged so the rebind sees it; for example, with list
                // [-1, 0, 8] and current 8, "GMT+8" is checked, and a tap on row 0 makes current
                // -1 and checks "GMT-1".
                current = list.get(position);
                notifyDataSetChanged();
                callBack.checkTimezone(position);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView nameText;
        RadioButton checkButton;
    }

    /**
     * Told which row the user picked.
     */
    public interface TimeZoneCallBack {
        void checkTimezone(int position);
    }
}
