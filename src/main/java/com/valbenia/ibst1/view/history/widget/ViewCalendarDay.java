/*
 * Draws one day cell of the month grid: a number text and a check image. The calendar adapter
 * calls its setters while binding to show or hide the check, to gray or blacken the number, and to
 * hide both for blank leading slots.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.R;

import java.util.Calendar;
import java.util.Date;

public class ViewCalendarDay extends RelativeLayout {

    private ImageView imageView;
    private TextView textView;

    public Calendar calendar;
    /**
     * The calendar adapter sets this to the cell's local day; nothing in this class reads it.
     */
    public Date date;

    public ViewCalendarDay(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar_day,this, true);

        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);
    }

    public void setChecked(boolean isChecked) {
        if(isChecked) {
            imageView.setVisibility(VISIBLE);
        }
        else {
            imageView.setVisibility(GONE);
        }
    }

    public void setGray(boolean gray) {
        if(gray) {
            textView.setTextColor(Color.GRAY);
        }
        else {
            textView.setTextColor(Color.BLACK);
        }
    }

    public void setText(int day) {
        textView.setText(String.valueOf(day));
    }

    /**
     * Used for the blank cells before the month's 1st.
     */
    public void hiddenAll() {
        textView.setVisibility(GONE);
        imageView.setVisibility(GONE);
    }

}
