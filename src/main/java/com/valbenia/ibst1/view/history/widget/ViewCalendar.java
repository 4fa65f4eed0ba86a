/*
 * Shows one month as a seven-column grid of day cells, with controls that step the year or month
 * and a tap that selects a day. The stepping handlers change the shared cYear, cMonth and
 * selectDay fields and then rebuild the grid through setOrResetCalendarView. That method makes a
 * fresh AdapterCalendar for the month and records the month's 1st in currentDateZero. While
 * binding, the inner adapter reads the outer fields: isSelectedDay uses datelineRangeType and
 * currentDateZero to choose which cells are checked, and dataListTemp decides which cells are
 * grayed. A tap on a cell writes the chosen day back to selectDay, which getSelectedDateBegin
 * turns into a Date.
 */
package com.valbenia.ibst1.view.history.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class ViewCalendar extends RelativeLayout {

    private TextView textViewYearPrev;
    private TextView textViewYearCurrent;
    private TextView textViewYearNext;

    private TextView textViewMonthCurrent;

    private View viewYearPrev;
    private View viewYearNext;

    private View viewMonthPrev;
    private View viewMonthNext;

    private RecyclerView recyclerView;

    private Date currentDateZero;
    private AdapterCalendar adapterCalendar;

    private Context context;

    /**
     * Year and month of the grid shown; the month is zero-based as in Calendar.MONTH, 0 for
     * January to 11 for December.
     */
    private int cYear;
    private int cMonth;
    /**
     * Day of month from the last reset, left unchanged while stepping, so it can exceed the shown
     * month's length.
     */
    private int cDay;
    /**
     * Selected day of the shown month, or -1 once the year or month is stepped;
     * getSelectedDateBegin treats any value not above 0 as no selection.
     */
    private int selectDay;

    /**
     * Starts at 0, which equals none of the constants below, so until setDatelineRangeType runs
     * isSelectedDay checks no cell.
     */
    private int datelineRangeType;

    /**
     * Compared only for equality against datelineRangeType; ViewHistoryCalendarSwitch declares the
     * same values.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;

    /**
     * Each map's "dateline" entry must hold a Long count of seconds, and the adapter reads only
     * the first and last entries. A null or empty list grays every day.
     */
    private ArrayList<Map<String,Object>> dataListTemp = new ArrayList<>();

    public ViewCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_calendar,this, true);

        textViewYearPrev = findViewById(R.id.text_year_prev);
        textViewYearCurrent = findViewById(R.id.text_year_current);
        textViewYearNext = findViewById(R.id.text_year_next);

        textViewMonthCurrent = findViewById(R.id.text_month_current);

        viewYearPrev = findViewById(R.id.view_touch_year_prev);
        viewYearNext = findViewById(R.id.view_touch_year_next);

        viewMonthPrev = findViewById(R.id.view_touch_month_prev);
        viewMonthNext = findViewById(R.id.view_touch_month_next);

        // Stepping the year clears the selection and keeps the month, then rebuilds the grid.
        viewYearPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                cYear = cYear - 1;
                setOrResetCalendarView(cYear,cMonth,cDay,selectDay);
            }
        });

        viewYearNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                cYear = cYear + 1;
                setOrResetCalendarView(cYear,cMonth,cDay,selectDay);
            }
        });

        // January (0) steps back to December (11) of the year before; any other month just goes
        // back one.
        viewMonthPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                if(cMonth == 0) {
                    cYear = cYear - 1;
                    cMonth = 11;
                }
                else {
                    cMonth = cMonth - 1;
                }
                setOrResetCalendarView(cYear,cMonth,cDay,selectDay);
            }
        });

        // December (11) steps forward to January (0) of the next year.
        viewMonthNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                if(cMonth == 11) {
                    cYear = cYear + 1;
                    cMonth = 0;
                }
                else {
                    cMonth = cMonth + 1;
                }
                setOrResetCalendarView(cYear,cMonth,cDay,selectDay);
            }
        });

        // Starts on today with today selected, but the range type is still 0 here, so cells bound
        // before setDatelineRangeType show unchecked.
        setOrResetCalendarView(System.currentTimeMillis());
    }

    public void setDatelineRangeType(int datelineRangeType) {
        this.datelineRangeType = datelineRangeType;
    }

    /**
     * Returns local midnight of the selected day in the shown month, with milliseconds cleared, or
     * null when no day is selected. In month mode, binding overwrites selectDay with the last day
     * bound, and the result follows it.
     */
    public Date getSelectedDateBegin() {
        if(selectDay > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(cYear, cMonth, selectDay, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }

        return null;
    }

    /**
     * Resets the grid to the day holding timeMillis and selects that day; later stepping starts
     * from that year and month.
     */
    public void setOrResetCalendarView(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        cYear = calendar.get(Calendar.YEAR);
        cMonth = calendar.get(Calendar.MONTH);
        cDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectDay = cDay;

        setOrResetCalendarView(cYear,cMonth,cDay,selectDay);
    }

    /**
     * The parameters shadow the fields of the same names, and every caller passes those fields.
     * Each call replaces both the adapter, with its own cached data bounds, and the layout
     * manager.
     */
    private void setOrResetCalendarView(int cYear, int cMonth, int cDay,int selectDay) {
        textViewYearPrev.setText(String.valueOf(cYear - 1));
        textViewYearCurrent.setText(String.valueOf(cYear));
        textViewYearNext.setText(String.valueOf(cYear + 1));

        recyclerView = findViewById(R.id.recyclerView);

        adapterCalendar = new AdapterCalendar(cYear,cMonth,cDay,selectDay);

        recyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        recyclerView.setAdapter(adapterCalendar);

        Calendar calendar = Calendar.getInstance();
        // cDay is kept across month changes and can lie past this month's end, such as 31 in a
        // 30-day month, so the 1st stands for the month shown.
        calendar.set(cYear,cMonth,1);
        Date currentDate = calendar.getTime();

        // Pattern MMMM gives the full month name in the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
        String monthForamated = simpleDateFormat.format(currentDate);

        textViewMonthCurrent.setText(monthForamated);

        // isSelectedDay reads year and month from this value when cells bind, which happens during
        // layout after this method returns.
        currentDateZero = currentDate;
    }

    /**
     * In day mode only the selected day is checked. In week mode every day of the
     * Sunday-to-Saturday week holding the selected day is checked. In any other mode this returns
     * false. It also returns false whenever the outer selectDay is negative, whatever
     * dayOfMonthSelected holds.
     */
    private boolean isSelectedDay(int day, int dayOfMonthSelected) {
        if(selectDay < 0) {
            return false;
        }

        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            if(day == dayOfMonthSelected) {
                return true;
            }
        }
        else if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {

            Calendar calendarTemp = Calendar.getInstance();
            calendarTemp.setTime(currentDateZero);

            Calendar calendar0 = Calendar.getInstance();
            calendar0.set(calendarTemp.get(Calendar.YEAR),calendarTemp.get(Calendar.MONTH),day);
            long date0Value = calendar0.getTime().getTime();

            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(calendarTemp.get(Calendar.YEAR),calendarTemp.get(Calendar.MONTH),dayOfMonthSelected);

            int dayOfWeek = calendar1.get(Calendar.DAY_OF_WEEK);

            // Steps back to that week's Sunday, since dayOfWeek is 1 for Sunday: a Wednesday (4)
            // on the 15th goes back 3 days to the 12th, and the range ends 7 days later, so days
            // 12 to 18 are checked.
            long date1Value = calendar1.getTime().getTime() - (dayOfWeek - 1) * 86400000L;
            long date2Value = date1Value + 86400000L * 7;

            if(date0Value >= date1Value && date0Value < date2Value) {
                return true;
            }
        }

        return false;
    }

    // 根据数据流，将部分日期置灰
    public void setDataListTemp(ArrayList<Map<String, Object>> dataListTemp) {
        // The list is read as cells bind, so cells already on screen keep their gray state until
        // rebound; a null list is accepted and grays every day.
        this.dataListTemp = dataListTemp;
    }


    /**
     * Builds one cell per day of the month, plus blank leading cells so the 1st falls under its
     * weekday column. It reads and writes the outer class's selectDay, datelineRangeType,
     * dataListTemp and adapterCalendar.
     */
    class AdapterCalendar extends RecyclerView.Adapter<AdapterCalendar.ViewHolder> {

        public class ViewHolder extends  RecyclerView.ViewHolder {

            ViewCalendarDay viewCalendarDay;

            public ViewHolder(View itemView) {
                super(itemView);
                // The item layout's root must be a ViewCalendarDay, or this cast throws.
                viewCalendarDay = (ViewCalendarDay)itemView;

            }
        }

        private int cYear;
        private int cMonth;
        private int days;
        private int indexDayBegin;
        /**
         * Total cells are the blank leading cells plus the days: a 30-day month whose 1st is a
         * Friday has 5 + 30 = 35 cells, filling five rows of seven.
         */
        private int block_count;
        private int select_day_of_month;

        public AdapterCalendar(int cYear,int cMonth,int cDay,int select_day_of_month) {
            super();

            this.cYear = cYear;
            this.cMonth = cMonth;

            Calendar calendar = Calendar.getInstance();
            // The 1st is used, as cDay can lie past this month's end and would roll into the next.
            calendar.set(cYear,cMonth,1);

            days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Day-of-week is 1 for Sunday through 7 for Saturday, and weeks start on Sunday, so the
            // 1st's day-of-week less one is the number of blank cells before it. Example: the 1st
            // on a Friday (6) gives 5 blank cells.
            indexDayBegin = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            if(indexDayBegin > 0) {
                block_count = days + indexDayBegin;
            }
            else {
                block_count = days;
            }

            this.select_day_of_month = select_day_of_month;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_calendar_day, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            // Positions before the 1st stay blank. After that, day = position - indexDayBegin + 1,
            // so with 5 blanks position 5 is day 1 and position 34 is day 30.
            if(indexDayBegin > position) {
                holder.viewCalendarDay.hiddenAll();
            }
            else {
                final int day = position - indexDayBegin + 1;
                holder.viewCalendarDay.setText(day);

                if(isSelectedDay(day,select_day_of_month)) {
                    holder.viewCalendarDay.setChecked(true);
                }
                else {
                    holder.viewCalendarDay.setChecked(false);
                }

                // In month mode every day is shown checked, and selectDay is set to each day as it
                // binds, so it ends up holding whichever day bound last.
                if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
                    selectDay = day;
                    holder.viewCalendarDay.setChecked(true);
                }

                // A tap records the day in both the adapter and the outer selectDay, then rebinds
                // all cells so the checked marks follow the new selection and range type.
                holder.viewCalendarDay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int day_select_previous = select_day_of_month;

                        select_day_of_month = day;
                        selectDay = day;
                        adapterCalendar.notifyDataSetChanged();
                    }
                });

                // The cell's date is local midnight of its day, but set leaves the milliseconds of
                // the current time; the comparison below works in whole seconds, which drops them.
                Calendar calendarItem = Calendar.getInstance();
                calendarItem.set(this.cYear,this.cMonth,day,0,0,0);
                Date dateItem = calendarItem.getTime();
                holder.viewCalendarDay.date = dateItem;

                // Without data every day is gray. With data, days outside the span from the first
                // entry's day to the last entry's day are gray.
                if(dataListTemp == null || dataListTemp.size() == 0) {
                    holder.viewCalendarDay.setGray(true);
                }
                else {
                    // Each bound is computed once per adapter, with 0 meaning not yet computed,
                    // and each grid rebuild makes a new adapter that recomputes them. "dateline"
                    // is in seconds, hence the times 1000, and each bound is moved to local
                    // midnight of its day.
                    if(firstDatelineTemp == 0) {
                        firstDatelineTemp = ((Long)dataListTemp.get(0).get("dateline")) * 1000;

                        Calendar calendarTemp = Calendar.getInstance();
                        calendarTemp.setTimeInMillis(firstDatelineTemp);
                        calendarTemp.set(calendarTemp.get(Calendar.YEAR),calendarTemp.get(Calendar.MONTH),
                                calendarTemp.get(Calendar.DAY_OF_MONTH),0,0,0);
                        firstDatelineTemp = calendarTemp.getTime().getTime();
                    }
                    if(lastDatelineTemp == 0) {
                        lastDatelineTemp = ((Long) dataListTemp.get(dataListTemp.size() - 1).get("dateline")) * 1000;

                        Calendar calendarTemp = Calendar.getInstance();
                        calendarTemp.setTimeInMillis(lastDatelineTemp);
                        calendarTemp.set(calendarTemp.get(Calendar.YEAR),calendarTemp.get(Calendar.MONTH),
                                calendarTemp.get(Calendar.DAY_OF_MONTH),0,0,0);
                        lastDatelineTemp = calendarTemp.getTime().getTime();
                    }

                    // Compared in whole seconds, with both ends inclusive, so a day that matches
                    // either bound's day stays black.
                    if(dateItem.getTime()/1000 < firstDatelineTemp/1000 || dateItem.getTime()/1000 > lastDatelineTemp/1000) {
                        holder.viewCalendarDay.setGray(true);
                    }
                    else {
                        holder.viewCalendarDay.setGray(false);
                    }
                }
            }
        }

        private long firstDatelineTemp;
        private long lastDatelineTemp;

        @Override
        public int getItemCount() {
            return block_count;
        }
    }
}
