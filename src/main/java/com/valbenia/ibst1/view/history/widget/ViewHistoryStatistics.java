/*
 * Shows three statistics, each in a ViewHistoryStatisticsItem. The constructor gives each item a
 * title from a string resource. Callers then fill in figures through the three setters, which
 * format the number and set the unit on the matching item.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.valbenia.ibst1.R;

import java.util.Locale;

public class ViewHistoryStatistics extends RelativeLayout {

    public ViewHistoryStatisticsItem ItemLeft;
    public ViewHistoryStatisticsItem ItemCenter;
    public ViewHistoryStatisticsItem ItemRight;


    public ViewHistoryStatistics(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics, this, true);

        ItemLeft = findViewById(R.id.ItemLeft);
        ItemCenter = findViewById(R.id.ItemCenter);
        ItemRight = findViewById(R.id.ItemRight);

        // These assignments and calls require the inflated layout to contain
        // ViewHistoryStatisticsItem views with these ids.
        ItemLeft.setTextTitle(context.getString(R.string.history_avg_value));
        ItemCenter.setTextTitle(context.getString(R.string.history_max_value));
        ItemRight.setTextTitle(context.getString(R.string.history_min_value));

    }

    public void setLeftValue(float ft, String unit){
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and one
        // rounded decimal is kept, so 12.345 shows as 12.3 and 7 as 7.0.
        ItemLeft.setTextValue(String.format(Locale.ENGLISH,"%.1f", ft));
        ItemLeft.setTextUnit(unit);
    }

    public void setCenterValue(float ft, String unit){
        ItemCenter.setTextValue(String.format(Locale.ENGLISH,"%.1f", ft));
        ItemCenter.setTextUnit(unit);
    }


    /**
     * Formats like the other two setters; the unit string is shown as given.
     */
    public void setRightValue(float ft, String unit){
        ItemRight.setTextValue(String.format(Locale.ENGLISH,"%.1f", ft));
        ItemRight.setTextUnit(unit);
    }







}
