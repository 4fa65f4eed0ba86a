/*
 * Fills a RecyclerView with temperature history rows. Each row shows the reading's time and its
 * value in the unit reported by the application, an arrow comparing the value with the previous
 * row, and an icon showing whether a remark exists. An empty list still yields one row, which uses
 * the empty layout. Remarks come from a map set through setMarkData and keyed by the reading's
 * timestamp. Taps on the remark icon go to the callback with the row position.
 */
package com.valbenia.ibst1.view.history.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.lib.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HistoryLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HISTORY_EMPTY = 0;
    private static final int HISTORY_ITEM = 1;

    private Context context;
    /**
     * Each entry must hold "value" as a Float temperature and "dateline" as a Long time in
     * seconds, because onBindViewHolder casts both to those types.
     */
    private ArrayList<Map<String, Object>> list;
    /**
     * Limits are in tenths of a degree and are divided by 10 before comparing, so 375 means 37.5.
     */
    private int highTemp;
    private int lowTemp;

    private HistoryLogCallback callback;

    /**
     * Remark text keyed by the dateline written as a decimal string. It stays null until
     * setMarkData is called, and binding handles that.
     */
    private Map<String, String> markData;

    public HistoryLogAdapter(Context context,
                             HistoryLogCallback callback,
                             ArrayList<Map<String, Object>> list,
                             int highTemp,
                             int lowTemp) {
        this.context = context;
        this.callback = callback;
        this.list = list;
        this.highTemp = highTemp;
        this.lowTemp = lowTemp;
    }

    /**
     * Rows already bound keep their icons until they are bound again.
     */
    public void setMarkData(Map<String, String> markData) {
        this.markData = markData;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored. An empty list gives the single placeholder row counted by
        // getItemCount, and any other list gives only data rows.
        if(list.size() == 0) {
            return HISTORY_EMPTY;
        }
        return HISTORY_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == HISTORY_EMPTY) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.view_history_log_empty, parent, false));
        }

        return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.view_history_log_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The empty placeholder needs no binding.
        if(holder instanceof HistoryViewHolder) {
            float temp = (float) list.get(position).get("value");

            // The first row has no predecessor, so it never shows an arrow. Later rows compare
            // with position - 1, and equal values hide the arrow.
            if(position > 0) {
                if(temp > (float) list.get(position - 1).get("value")) {
                    ((HistoryViewHolder) holder).trendImage.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).trendImage.setImageResource(R.mipmap.ic_history_log_arrow_up);
                } else if(temp < (float) list.get(position - 1).get("value")) {
                    ((HistoryViewHolder) holder).trendImage.setVisibility(View.VISIBLE);
                    ((HistoryViewHolder) holder).trendImage.setImageResource(R.mipmap.ic_history_log_arrow_down);
                } else {
                    ((HistoryViewHolder) holder).trendImage.setVisibility(View.GONE);
                }
            } else {
                ((HistoryViewHolder) holder).trendImage.setVisibility(View.GONE);
            }

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            // dateline is in seconds, so it is multiplied by 1000 for the millisecond formatter.
            // The time is shown in the default time zone.
            String time = sdf.format((long) list.get(position).get("dateline") * 1000);

            ((HistoryViewHolder) holder).timeText.setText(time);

            String tempUnit = MainApplication.getIntance().getTempUnit();

            // Both bounds are exclusive and are checked on the raw value before any Fahrenheit
            // conversion. With highTemp 375, a reading of 37.5 is not below 37.5, so it takes the
            // error colour.
            if(temp > ((float)lowTemp / 10) && temp < ((float)highTemp / 10)) {
                ((HistoryViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.color_000000));
                ((HistoryViewHolder) holder).tempUnitText.setTextColor(context.getResources().getColor(R.color.color_000000));
            } else {
                ((HistoryViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.statusError));
                ((HistoryViewHolder) holder).tempUnitText.setTextColor(context.getResources().getColor(R.color.statusError));
            }

            if (tempUnit.equals("F")) {
                // Converts for display only, so 37.0 becomes 98.6, and temp is not read again
                // after the text is set.
                temp = temp * 1.8f + 32;
            }
            ((HistoryViewHolder) holder).tempText.setText(String.format(Locale.ENGLISH, "%.1f", temp));
            ((HistoryViewHolder) holder).tempUnitText.setText(SimpleTools.getTemperatureUnitString(tempUnit));

            String mark = null;
            // The key is built by concatenating the Long with an empty string, so a dateline of
            // 12345 looks up "12345". A missing key or empty text shows the edit icon.
            if(markData != null && markData.containsKey(list.get(position).get("dateline") + "")) {
                mark = markData.get(list.get(position).get("dateline") + "");
            }
            if(TextUtils.isEmpty(mark)) {
                ((HistoryViewHolder) holder).editImage.setImageResource(R.mipmap.ic_history_log_edit);
            } else {
                ((HistoryViewHolder) holder).editImage.setImageResource(R.mipmap.ic_history_log_text);
            }
            ((HistoryViewHolder) holder).editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position this row had when it was bound.
                    callback.remarkClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts one row for an empty list so that the placeholder layout is shown.
        if(list.size() == 0) {
            return 1;
        }
        return list.size();
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView tempText;
        TextView tempUnitText;
        TextView timeText;
        ImageView trendImage;
        ImageView editImage;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);

            tempText = itemView.findViewById(R.id.history_logger_tv_temp);
            tempUnitText = itemView.findViewById(R.id.history_logger_tv_temp_unit);
            timeText = itemView.findViewById(R.id.history_logger_tv_time);
            trendImage = itemView.findViewById(R.id.history_logger_iv_trend);
            editImage = itemView.findViewById(R.id.history_logger_iv_edit);
        }
    }

    /**
     * Receives taps on a row's remark icon, and the position indexes the list given to the
     * adapter.
     */
    public interface HistoryLogCallback {
        void remarkClick(int position);
    }
}
