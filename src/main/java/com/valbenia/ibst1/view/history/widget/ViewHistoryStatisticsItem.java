/*
 * Inflates a layout for one statistic with a title, a value and a unit, and exposes a setter for
 * each. The setters pass strings to the TextViews unchanged, so callers such as
 * ViewHistoryStatistics do any number formatting.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.R;

public class ViewHistoryStatisticsItem extends RelativeLayout {



    /**
     * Set only in the constructor, so the setters need the inflated layout to contain these three
     * ids.
     */
    private TextView text_title;
    private TextView text_value;
    private TextView text_unit;

    public ViewHistoryStatisticsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics_item, this, true);

        text_title = findViewById(R.id.text_title);
        text_value = findViewById(R.id.text_value);
        text_unit = findViewById(R.id.text_unit);
    }


    public void setTextTitle(String value){
        text_title.setText(value);
    }

    public void setTextValue(String value){
        text_value.setText(value);
    }

    public void setTextUnit(String value){
        text_unit.setText(value);
    }

}
