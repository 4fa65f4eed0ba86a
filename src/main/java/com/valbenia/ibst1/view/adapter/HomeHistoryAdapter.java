/*
 * Lists recorded history entries. Each row shows the maximum and minimum temperature in the app's
 * unit, the device serial and the record time. An empty list gives one blank placeholder row.
 * setEdit switches edit mode, which shows the checkboxes and makes a row tap toggle its box
 * instead of calling itemClick. Selected entries collect in checkList, which setAll, checkClear
 * and getCheckList manage. None of these setters notify the RecyclerView, so visible rows change
 * only on their next bind.
 */
package com.valbenia.ibst1.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.lib.SimpleTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class HomeHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HISTORY_EMPTY_TYPE = 0;
    private static final int HISTORY_TYPE = 1;
    private HomeHistoryCallBack callBack;
    private Context context;
    private List<HistoryBean> list;
    /**
     * Read at bind time for checkbox visibility, and at click time to choose between toggling and
     * itemClick.
     */
    private boolean isEdit = false;
    /**
     * Selected entries, matched with contains and remove. Kept separate from list so the selection
     * survives rebinding and recycling.
     */
    private List<HistoryBean> checkList = new ArrayList<>();


    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /**
     * Toggles select-all by comparing sizes only. For example, with 3 entries and 1 checked it
     * selects all 3, and a second call empties the selection.
     */
    public void setAll(){
        if(checkList.size()==list.size()){
            checkList.clear();
        }else{
            checkList.clear();
            checkList.addAll(list);
        }
    }

    public void checkClear(){
        checkList.clear();
    }

    /**
     * Returns the live selection list, so a caller that changes it changes the adapter's
     * selection.
     */
    public List<HistoryBean> getCheckList() {
        return checkList;
    }

    public HomeHistoryAdapter(Context context, HomeHistoryCallBack callBack, List<HistoryBean> list) {
        this.context = context;
        this.callBack = callBack;
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // A single type covers all real entries. The empty check keeps the placeholder at position
        // 0 from reaching list.get.
        if (list.size() == 0) {
            return HISTORY_EMPTY_TYPE;
        } else {
            return HISTORY_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == HISTORY_EMPTY_TYPE) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.view_history_empty, parent, false));
        } else {
            return new HistoryViewHolder(LayoutInflater.from(context).inflate(R.layout.view_item_history, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HistoryViewHolder) {
            HistoryBean recordBean = list.get(position);
            List<Integer> tempList = recordBean.getHistoryList();
            String unit = MainApplication.getIntance().getTempUnit();
            // The bounds come from the raw readings in tenths of a degree before scaling. For
            // example, a max of 253 becomes 25.3, or 77.5 after conversion to Fahrenheit.
            double temp_max = Collections.max(tempList);
            double temp_min = Collections.min(tempList);
            temp_max = temp_max / 10;
            temp_min = temp_min / 10;
            // The Fahrenheit conversion runs after the division because it expects whole degrees
            // Celsius.
            if (MainApplication.getIntance().getTempUnit().equals("F")) {
                temp_max = 1.8 * temp_max + 32;
                temp_min = 1.8 * temp_min + 32;
            }
            ((HistoryViewHolder) holder).maxTemp.setText(String.format(Locale.ENGLISH, "%.1f", temp_max) + SimpleTools.getTemperatureUnitString(unit));
            ((HistoryViewHolder) holder).minTemp.setText(String.format(Locale.ENGLISH, "%.1f", temp_min) + SimpleTools.getTemperatureUnitString(unit));
            ((HistoryViewHolder) holder).snText.setText("SN: " + recordBean.getSnNumber());
            // getTime is passed boxed as a Long, which DateFormat.format treats as epoch
            // milliseconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ((HistoryViewHolder) holder).dateText.setText(simpleDateFormat.format(recordBean.getTime()));
            ((HistoryViewHolder) holder).exportBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.exportClick(recordBean.getAddress(), recordBean.getTime(), recordBean.getBeginTime(), recordBean.getHistoryList());
                }
            });
            ((HistoryViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the box fires its listener below, which updates checkList, so
                    // edit-mode taps need no separate bookkeeping.
                    if (isEdit) {
                        ((HistoryViewHolder) holder).checkBox.setChecked(!((HistoryViewHolder) holder).checkBox.isChecked());
                    } else {
                        callBack.itemClick(recordBean.getAddress(), recordBean.getTime(), recordBean.getBeginTime(), recordBean.getHistoryList());
                    }
                }
            });
            //选择处理
            if (isEdit) {
                ((HistoryViewHolder) holder).checkBox.setVisibility(View.VISIBLE);
            } else {
                ((HistoryViewHolder) holder).checkBox.setVisibility(View.GONE);
            }
            ((HistoryViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
            if (checkList.contains(recordBean)) {
                ((HistoryViewHolder) holder).checkBox.setChecked(true);
            } else {
                ((HistoryViewHolder) holder).checkBox.setChecked(false);
            }
            ((HistoryViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The contains checks keep each entry in checkList at most once, even when the
                    // same state is set twice.
                    if (isChecked) {
                        if (!checkList.contains(recordBean)) {
                            checkList.add(recordBean);
                        }
                    } else {
                        if (checkList.contains(recordBean)) {
                            checkList.remove(recordBean);
                        }
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A single blank row stands in for an empty list.
        if (list.size() == 0) {
            return 1;
        }
        return list.size();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView maxTemp, minTemp, snText, dateText;
        Button exportBtn;
        CheckBox checkBox;
        RelativeLayout itemLayout;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            maxTemp = itemView.findViewById(R.id.fragment_files_tv_maxTemp);
            minTemp = itemView.findViewById(R.id.fragment_files_tv_minTemp);
            snText = itemView.findViewById(R.id.fragment_files_deviceName);
            dateText = itemView.findViewById(R.id.fragment_files_date);
            exportBtn = itemView.findViewById(R.id.history_export_btn);
            checkBox = itemView.findViewById(R.id.history_item_rb_check);
            itemLayout = itemView.findViewById(R.id.history_item_layout);

        }
    }


    /**
     * Placeholder holder with no views to bind. onBindViewHolder leaves it as inflated.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


    /**
     * Both callbacks receive the same four values from the entry: address, time, begin time and
     * the raw reading list in tenths of a degree.
     */
    public interface HomeHistoryCallBack {
        void itemClick(String address, long time, long beginTime, ArrayList<Integer> list);

        void exportClick(String address, long time, long beginTime, ArrayList<Integer> list);
    }

}
