/*
 * Shows a label for the day, Sunday-start week, month or year around a stored date, and computes
 * that period and its neighbours as DateRange values. Each range's end is the start of the
 * following period. currentDateZero holds the chosen day at local midnight and datelineRangeType
 * picks the period size; every range getter reads both and changes neither. The label is rewritten
 * only by setTextByDatelineRangeType, which setRangeType calls but setCurrentDate does not, so a
 * new date needs a separate refresh. The arrow and label views are public for callers to attach
 * listeners, and none are attached here.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.bean.DateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ViewHistoryCalendarSwitch extends RelativeLayout {

    public View lay_out_text;
    public TextView view_text_select;
    public View btn_arrow_left;
    public View btn_arrow_right;

    /**
     * Local midnight of the chosen day; null until the constructor's first setCurrentDate call.
     */
    private Date currentDateZero;
    /**
     * Expected to hold one of the constants below. The range getters treat any other value as day
     * mode, and setTextByDatelineRangeType leaves the label unchanged for it.
     */
    private int datelineRangeType;

    /**
     * Same values as in ViewCalendar, compared only for equality.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;


    public ViewHistoryCalendarSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_calendar_switch,this, true);

        lay_out_text = findViewById(R.id.lay_out_text);
        view_text_select = findViewById(R.id.text_select);
        btn_arrow_left = findViewById(R.id.btn_arrow_left);
        btn_arrow_right = findViewById(R.id.btn_arrow_right);

        // The date must be set before the type, because setRangeType formats the label from
        // currentDateZero and would meet a null date otherwise.
        setCurrentDate(new Date());
        setRangeType(DATELINE_RANGE_TYPE_DAY);
    }

    /**
     * A null date throws on getTime. The label is not refreshed here.
     */
    public void setCurrentDate(Date currentDate) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentDate.getTime());

        // Cuts the time to local midnight; set leaves the milliseconds, so they are cleared too.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
        calendar.set(Calendar.MILLISECOND, 0);

        currentDateZero = calendar.getTime();
    }

    public void setRangeType(int datelineRangeType) {
        this.datelineRangeType = datelineRangeType;

        setTextByDatelineRangeType();
    }

    public int getRangeType() {
        return this.datelineRangeType;
    }

    /**
     * In week mode the label shows the first and last day, and the last is the end minus one day
     * because the end is exclusive. Example: a week from Sunday the 12th has its end on the 19th,
     * so the label ends on the 18th.
     */
    public void setTextByDatelineRangeType() {
        DateRange dateRange = getCurrentDatelineRange();

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String date = simpleDateFormat.format(dateRange.dateBegin);
            view_text_select.setText(date);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
            String dateBegin = simpleDateFormat.format(dateRange.dateBegin);

            Date date1 = new Date(dateRange.dateEnd.getTime() - 86400000L);

            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MM-dd");
            String dateEnd = simpleDateFormat1.format(date1);
            view_text_select.setText(dateBegin + " - " + dateEnd);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
            String date = simpleDateFormat.format(dateRange.dateBegin);
            view_text_select.setText(date);
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            String date = simpleDateFormat.format(dateRange.dateBegin);
            view_text_select.setText(date);
        }
    }

    /**
     * Returns a half-open range, start included and end excluded, for the period holding
     * currentDateZero.
     */
    public DateRange getCurrentDatelineRange() {

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {

            long date0 = currentDateZero.getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Week ranges start on Sunday: DAY_OF_WEEK 1 is Sunday, so a Wednesday (4) goes back 3
            // days, counted on the calendar so that a daylight-saving change keeps it at midnight.
            calendar.add(Calendar.DAY_OF_MONTH, 1 - dayOfWeek);
            long date0 = calendar.getTimeInMillis();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * 7);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // Moves to midnight on the 1st; set leaves the milliseconds as they were, and they are
            // already 0 because setCurrentDate cleared them.
            calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,0,0);

            // Month and year ends add whole days of 86400000 ms to the start: a 30-day month ends
            // 30 × 86400000 ms after its 1st, and DAY_OF_YEAR's actual maximum gives 365 or 366
            // for a year.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            calendar.set(calendar.get(Calendar.YEAR),0,1,0,0,0);

            int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }

        // Any other type falls back to the one-day range.
        long date0 = currentDateZero.getTime();
        Date dateBegin = new Date(date0);
        Date dateEnd = new Date(date0 + 86400000L);

        return new DateRange(dateBegin,dateEnd);
    }

    /**
     * Same shape as getCurrentDatelineRange, shifted one period forward.
     */
    public DateRange getNextDatelineRange() {

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {

            // Counted on the calendar, as a day with a daylight-saving change is not 24 hours.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long date0 = calendar.getTimeInMillis();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // Goes back to this week's Sunday and then 7 days ahead: a Wednesday (4) adds 1 - 4 +
            // 7 = 4 days.
            calendar.add(Calendar.DAY_OF_MONTH, 1 - dayOfWeek + 7);
            long date0 = calendar.getTimeInMillis();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * 7);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {

            int year;
            int month;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);

            // December (11) wraps to January (0) of the next year; the day is then set to the 1st,
            // so it cannot roll into a later month.
            if(month == 11) {
                year = year + 1;
                month = 0;
            }
            else {
                month = month + 1;
            }

            calendar.set(year,month,1,0,0,0);

            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // The following year, on January 1st at midnight.
            calendar.set(calendar.get(Calendar.YEAR) + 1,0,1,0,0,0);

            int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }

        // Fallback for unknown types: the day after, reached by adding a fixed 86400000 ms.
        long date0 = currentDateZero.getTime() + 86400000L;
        Date dateBegin = new Date(date0);
        Date dateEnd = new Date(date0 + 86400000L);

        return new DateRange(dateBegin,dateEnd);
    }

    /**
     * Mirror of getNextDatelineRange, one period back.
     */
    public DateRange getPrevDatelineRange() {

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {

            // Counted on the calendar, as a day with a daylight-saving change is not 24 hours.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long date0 = calendar.getTimeInMillis();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            // A Wednesday (4) adds 1 - 4 - 7 = -10 days, landing on the Sunday a week before this
            // week's Sunday.
            calendar.add(Calendar.DAY_OF_MONTH, 1 - dayOfWeek - 7);
            long date0 = calendar.getTimeInMillis();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * 7);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {

            int year;
            int month;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);

            // January (0) wraps to December (11) of the year before.
            if(month == 0) {
                year = year - 1;
                month = 11;
            }
            else {
                month = month - 1;
            }

            calendar.set(year,month,1,0,0,0);

            int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            calendar.set(calendar.get(Calendar.YEAR) - 1,0,1,0,0,0);

            int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            long date0 = calendar.getTime().getTime();

            Date dateBegin = new Date(date0);
            Date dateEnd = new Date(date0 + 86400000L * days);

            return new DateRange(dateBegin,dateEnd);
        }

        // Fallback for unknown types: the day before, reached by subtracting a fixed 86400000 ms.
        long date0 = currentDateZero.getTime() - 86400000L;
        Date dateBegin = new Date(date0);
        Date dateEnd = new Date(date0 + 86400000L);

        return new DateRange(dateBegin,dateEnd);
    }

}
