/*
 * Backs the language picker's list with one recycled row per name. Each row's ViewHolder is kept
 * in the view's tag, and defSelect, set through setDefSelect, decides which row gets the primary
 * colour and the visible tick.
 */
package com.valbenia.ibst1.view.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbenia.ibst1.R;

import java.util.List;

/**
 * Rows of the language picker: each language name, with the current one coloured and ticked.
 */
public class LanguagesAdapter extends BaseAdapter {
    private Context context;
    private List<String> list;
    // Position of the current language; -1 marks none.
    private int defSelect = -1;

    /**
     * The list is held as given, so changes to it appear after the next notifyDataSetChanged.
     */
    public LanguagesAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Marks the row at this position as the current language.
     */
    public void setDefSelect(int position) {
        this.defSelect = position;
        // Rebinds every visible row, which clears the tick from the row that held it before; a
        // position outside the list, such as -1, leaves no row ticked.
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_language, parent, false);
            holder = new ViewHolder();
            holder.nameText = convertView.findViewById(R.id.item_language_tv_name);
            holder.checkText = convertView.findViewById(R.id.item_language_tv_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(list.get(position));
        // Both branches set colour and tick, because a recycled row may still show the previous
        // current language; INVISIBLE keeps the tick's space in the layout.
        if (position == defSelect) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.EB_colorPrimary));
            holder.checkText.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.color_000000));
            holder.checkText.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    class ViewHolder {
        TextView nameText, checkText;
    }
}
