/*
 * Renders the saved devices on the home screen. Each row shows the serial, the battery as text and
 * as a drawn gauge, the temperature in the app's chosen unit, an alarm icon and the recording
 * state. An empty list yields one placeholder row whose button calls addDevice. The temperature
 * colour shows whether the device's address is currently in SimpleBluetoothManager.scanDevice.
 * Delete, setting and chart taps pass the row's address, and for the chart its status as well, to
 * the HomeDeviceCallBack given to the constructor.
 */
package com.valbenia.ibst1.view.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleTools;

import java.util.List;
import java.util.Locale;

public class HomeDevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The empty type is used only for the single placeholder row shown when the list is empty.
     */
    private static final int DEVICE_EMPTY_TYPE = 0;
    private static final int DEVICE_TYPE = 1;
    private HomeDeviceCallBack callBack;
    private Context context;
    private List<DeviceBean> list;

    public HomeDevicesAdapter(Context context, HomeDeviceCallBack callBack, List<DeviceBean> list) {
        this.context = context;
        this.callBack = callBack;
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type when devices exist. The empty check keeps the placeholder at
        // position 0 from reaching list.get.
        if (list.size() == 0) {
            return DEVICE_EMPTY_TYPE;
        } else {
            return DEVICE_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == DEVICE_EMPTY_TYPE) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.view_device_empty, parent, false));
        } else {
            return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.view_device_info, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder)holder).addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.addDevice();
                }
            });
        } else {
            ((DeviceViewHolder) holder).snText.setText(list.get(position).getSnNumber());
            ((DeviceViewHolder) holder).baterryText.setText(list.get(position).getBattery() + "%");
            // A white bar aligned to the right covers the unused part of the battery icon. Its
            // width is (100 - battery) * 0.22 dp, so at 75% it is 25 * 0.22 = 5.5 dp, and at 100%
            // it is 0.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dpToPx((100 - list.get(position).getBattery()) * 0.22), ViewGroup.LayoutParams.MATCH_PARENT);
            // The margins inset the bar inside the battery outline. The right margin of 3 dp
            // leaves room for the outline's edge on that side.
            layoutParams.leftMargin = dpToPx(2);
            layoutParams.rightMargin = dpToPx(3);
            layoutParams.topMargin = dpToPx(2);
            layoutParams.bottomMargin = dpToPx(2);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((DeviceViewHolder) holder).batteryWhite.setLayoutParams(layoutParams);
            //温度更新
            if (MainApplication.getIntance().getTempUnit().equals("C")) {
                ((DeviceViewHolder) holder).tempText.setText(String.valueOf(list.get(position).getTemp() / 10.0));
            } else {
                // Stored readings are tenths of a degree Celsius. For example, 253 gives 25.3 °C,
                // and 25.3 * 1.8 + 32 = 77.54, shown as "77.5" °F. The Celsius branch prints the
                // plain double, so 253 shows as "25.3".
                double fTemp = list.get(position).getTemp() / 10.0 * 1.8 + 32;
                ((DeviceViewHolder) holder).tempText.setText(String.format(Locale.ENGLISH, "%.1f", fTemp));
            }
            ((DeviceViewHolder) holder).tempUnitText.setText(SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit()));
            //显示扫描
            if (SimpleBluetoothManager.scanDevice.containsKey(list.get(position).getAddress())) {
                ((DeviceViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.temp_color));
                ((DeviceViewHolder) holder).tempUnitText.setTextColor(context.getResources().getColor(R.color.temp_color));
            } else {
                ((DeviceViewHolder) holder).tempText.setTextColor(context.getResources().getColor(R.color.veryGrayText));
                ((DeviceViewHolder) holder).tempUnitText.setTextColor(context.getResources().getColor(R.color.veryGrayText));
            }
            //报警显示
            if (list.get(position).getAlarm() == 0) {
                ((DeviceViewHolder) holder).statusImage.setImageResource(R.mipmap.icon_fine);
            } else if (list.get(position).getAlarm() == 1) {
                ((DeviceViewHolder) holder).statusImage.setImageResource(R.mipmap.icon_high_alarm);
            } else {
                ((DeviceViewHolder) holder).statusImage.setImageResource(R.mipmap.icon_low_alarm);

            }
            //录制状态
            if (list.get(position).getStatus() == 0) {
                ((DeviceViewHolder) holder).chartImage.setImageResource(R.mipmap.device_history_off);
                ((DeviceViewHolder) holder).chartStatusImage.setVisibility(View.GONE);
            } else if (list.get(position).getStatus() == 1) {//延迟记录
                ((DeviceViewHolder) holder).chartImage.setImageResource(R.mipmap.device_history_off);
                ((DeviceViewHolder) holder).chartStatusImage.setImageResource(R.mipmap.device_history_delay);
                ((DeviceViewHolder) holder).chartStatusImage.setVisibility(View.VISIBLE);
            } else if (list.get(position).getStatus() == 2) {//正在记录
                ((DeviceViewHolder) holder).chartImage.setImageResource(R.mipmap.device_history_on);
                ((DeviceViewHolder) holder).chartStatusImage.setVisibility(View.GONE);
            } else if (list.get(position).getStatus() == 3) {
                ((DeviceViewHolder) holder).chartImage.setImageResource(R.mipmap.device_history_on);
                ((DeviceViewHolder) holder).chartStatusImage.setImageResource(R.mipmap.device_history_stop);
                ((DeviceViewHolder) holder).chartStatusImage.setVisibility(View.VISIBLE);
            }
            ((DeviceViewHolder) holder).deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.removeDevice(list.get(position).getAddress());
                }
            });
            ((DeviceViewHolder) holder).settingLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.settingDeivce(list.get(position).getAddress());
                }
            });
            ((DeviceViewHolder) holder).chartLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.chartDevice(list.get(position).getAddress(), list.get(position).getStatus());
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        if (list.size() == 0) {
            return 1;
        } else {
            return list.size();
        }
    }

    private int dpToPx(double dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        // The cast truncates toward zero, so adding 0.5 with the sign of dp rounds to the nearest
        // pixel, with halves going away from zero. For example, 5.5 dp at density 1.5 gives 8.25 +
        // 0.5 = 8.75, which becomes 8 px, and -1 dp gives -1.5 - 0.5 = -2 px.
        return (int) (density * dp + (dp >= 0.0D ? 1 : -1) * 0.5D);
    }


    /**
     * Holds every view that onBindViewHolder fills. batteryWhite is the bar whose width is
     * recomputed on each bind.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView snText, baterryText, tempText, tempUnitText;
        ImageView statusImage;
        RelativeLayout deleteLayout, settingLayout, chartLayout;
        LinearLayout batteryWhite;
        ImageView chartImage, chartStatusImage;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            snText = itemView.findViewById(R.id.view_home_tv_deviceName);
            baterryText = itemView.findViewById(R.id.view_home_tv_power);
            tempText = itemView.findViewById(R.id.view_home_tv_tempValue);
            tempUnitText = itemView.findViewById(R.id.view_home_tv_unit);
            statusImage = itemView.findViewById(R.id.view_home_iv_warning);
            deleteLayout = itemView.findViewById(R.id.view_home_rl_delete);
            settingLayout = itemView.findViewById(R.id.view_home_rl_setting);
            chartLayout = itemView.findViewById(R.id.view_home_rl_history);
            batteryWhite = itemView.findViewById(R.id.ll_battery_white);
            chartImage = itemView.findViewById(R.id.view_home_iv_history);
            chartStatusImage = itemView.findViewById(R.id.view_home_iv_history_status);

        }
    }

    /**
     * The placeholder row, which has only the add button.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {
        Button addBtn;

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            addBtn = itemView.findViewById(R.id.home_add_device_btn);
        }
    }

    /**
     * Implemented by the home screen. chartDevice also receives the recording status, which is 0
     * to 3 in the cases drawn above.
     */
    public interface HomeDeviceCallBack {
        void removeDevice(String address);

        void settingDeivce(String address);

        void chartDevice(String address, int status);

        void addDevice();
    }

}
