/*
 * Lists the devices found by a scan. When the list is empty it shows one placeholder row whose
 * button calls reScanDevice. Each device row takes one of two kinds, chosen by whether its serial
 * equals one fixed string. A tap on an unlinked row passes that device's address to scanCode. A
 * linked row carries a checkbox, and its state is kept per address in checkMap, which callers read
 * back through getItemChecked. Both the row tap and the checkbox listener write to checkMap, so
 * the map and the visible box agree after every change.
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

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.bean.DeviceBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types. DEVICE_EMPTY is used only for the single placeholder row shown when the list has
     * no devices.
     */
    private static final int DEVICE_EMPTY = 0;
    private static final int DEVICE_UNLINK_TYPE = 1;
    private static final int DEVICE_LINK_TYPE = 2;
    private AddDeviceCallBack callBack;
    private Context context;
    private List<DeviceBean> list;
    /**
     * Checkbox state keyed by device address rather than by position. Devices that share an
     * address therefore share one entry.
     */
    private Map<String, Boolean> checkMap = new HashMap<>();

    public AddDeviceAdapter(Context context, AddDeviceCallBack callBack, List<DeviceBean> list) {
        this.context = context;
        this.callBack = callBack;
        this.list = list;
        // Seeds an unchecked entry only for devices present at construction. A device added to the
        // list later has no entry until its box changes, and getItemChecked reads it as false
        // meanwhile.
        for(int i =0;i<list.size();i++){
            checkMap.put(list.get(i).getAddress(),false);
        }
    }


    /**
     * Returns false for an address with no entry instead of unboxing a missing value.
     */
    public boolean getItemChecked(String address){
        if(checkMap.containsKey(address)){
           return  checkMap.get(address).booleanValue();
        }else{
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no devices, getItemCount reports one row at position 0, which must get the empty
        // type before list.get is reached.
        if (list.size() == 0) {
            return DEVICE_EMPTY;
        } else {
            // Any other serial, including ones that differ only in case, gets the linked row with
            // a checkbox.
            if (list.get(position).getSnNumber().equals("VALBENIA00000000")) {
                return DEVICE_UNLINK_TYPE;
            } else {
                return DEVICE_LINK_TYPE;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout is chosen by view type alone. This is why each type in getItemViewType must
        // match exactly one holder class in onBindViewHolder.
        if (viewType == DEVICE_EMPTY) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.view_scan_device_empty, parent, false));
        } else if (viewType == DEVICE_UNLINK_TYPE) {
            return new UnlinkViewHolder(LayoutInflater.from(context).inflate(R.layout.view_device_unlink, parent, false));
        } else {
            return new LinkViewHolder(LayoutInflater.from(context).inflate(R.layout.view_device_linked, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The empty row holds no device data, so only its rescan button needs wiring.
        if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).reScanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.reScanDevice();
                }
            });
        } else {
            if (holder instanceof UnlinkViewHolder) {
                ((UnlinkViewHolder) holder).snText.setText("SN：" + list.get(position).getSnNumber());
                ((UnlinkViewHolder) holder).scanLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callBack.scanCode(list.get(position).getAddress());
                    }
                });
            } else {
                ((LinkViewHolder) holder).snText.setText("SN：" + list.get(position).getSnNumber());
                // A recycled holder shows this device's own state; its old listener is dropped first
                // so that it does not store that state for the device the holder showed before.
                ((LinkViewHolder) holder).checkBox.setOnCheckedChangeListener(null);
                ((LinkViewHolder) holder).checkBox.setChecked(getItemChecked(list.get(position).getAddress()));
                ((LinkViewHolder) holder).itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((LinkViewHolder) holder).checkBox.setChecked(!((LinkViewHolder) holder).checkBox.isChecked());
                        // setChecked above has already fired the checkbox listener, which stored
                        // the same value. This put repeats that write.
                        checkMap.put(list.get(position).getAddress(),((LinkViewHolder) holder).checkBox.isChecked());
                    }
                });

                ((LinkViewHolder) holder).checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Covers taps on the checkbox itself, which do not go through the row's
                        // click listener.
                        checkMap.put(list.get(position).getAddress(),isChecked);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Always at least one row, for example 0 devices give 1 placeholder row and 3 devices give
        // 3 rows.
        if (list.size() == 0) {
            return 1;
        } else {
            return list.size();
        }
    }


    class UnlinkViewHolder extends RecyclerView.ViewHolder {
        TextView snText;
        RelativeLayout scanLayout;

        public UnlinkViewHolder(@NonNull View itemView) {
            super(itemView);
            snText = itemView.findViewById(R.id.add_sensor_tv_deviceId);
            scanLayout = itemView.findViewById(R.id.add_sensor_rl_scan);
        }
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {
        TextView snText;
        CheckBox checkBox;
        RelativeLayout itemLayout;

        public LinkViewHolder(@NonNull View itemView) {
            super(itemView);
            snText = itemView.findViewById(R.id.addDevice_item_tv_deviceName);
            checkBox = itemView.findViewById(R.id.addDevice_item_rb_check);
            itemLayout = itemView.findViewById(R.id.addDevice_item_layout);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        Button reScanBtn;

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            reScanBtn = itemView.findViewById(R.id.add_sensor_reScan_btn);
        }
    }

    /**
     * Implemented by the screen that owns the adapter. scanCode receives the address of an
     * unlinked device, and reScanDevice comes from the empty row.
     */
    public interface AddDeviceCallBack {
        void scanCode(String address);

        void reScanDevice();

    }

}
