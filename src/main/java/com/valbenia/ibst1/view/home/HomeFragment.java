/*
 * Shows the saved devices and routes the list's callbacks to the scan, settings, chart and delete
 * screens. On resume it rebuilds the device list from SimpleDB and, if any device is stored and no
 * scan is running, starts a BLE scan. On pause it writes every device back to SimpleDB and stops
 * the scan. updateData copies the latest scan data into the listed devices, and HomeActivity calls
 * it for event type 4.
 */
package com.valbenia.ibst1.view.home;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseFragment;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.adapter.HomeDevicesAdapter;
import com.valbenia.ibst1.view.device.ScanDeviceActivity;
import com.valbenia.ibst1.view.history.HistoryActivity;
import com.valbenia.ibst1.view.setting.AppSettingActivity;
import com.valbenia.ibst1.view.setting.DeviceSettingActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener, HomeDevicesAdapter.HomeDeviceCallBack {

    private ImageView iv_appSet;
    private ImageView iv_addDevice;
    private RecyclerView rl_deviceList;

    /**
     * Shared with the adapter and only changed in place, so notifyDataSetChanged is enough to
     * refresh the rows.
     */
    private List<DeviceBean> list=new ArrayList<>();
    private HomeDevicesAdapter adapter;


    /**
     * Rebuilds the list with one device per stored MAC address, in the order getAllMacAddress
     * returns them; this drops any scan data not yet saved.
     */
    private void initDataList(){
        list.clear();
        ArrayList<String> allMacAddress=SimpleDB.getAllMacAddress();
        for (int i = 0; i <allMacAddress.size() ; i++) {
            list.add(SimpleDB.getDevice(allMacAddress.get(i)));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        initDataList();
        // Scanning starts only when at least one device is stored, and the mScanning check keeps a
        // second scan from being started.
        if(list.size()>0){
            if(!SimpleBluetoothManager.getInstance().mScanning)
                SimpleBluetoothManager.getInstance().startBLE(getActivity());
        }
        // The adapter is only created in initData, so it may still be null here.
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves each device under its own address, so any scan data set by updateData is written
        // to storage.
        for (int i = 0; i <list.size() ; i++) {
            SimpleDB.saveDevice(list.get(i).getAddress(),list.get(i));
        }
        // The scan is stopped on every pause, and onResume starts it again if devices exist.
        SimpleBluetoothManager.getInstance().stopBLE();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_home;
    }


    @Override
    protected void loadData() {

    }

    @Override
    protected void initView(View view) {
        iv_appSet=view.findViewById(R.id.fragment_home_appSet);
        iv_addDevice=view.findViewById(R.id.fragment_home_addDevice);
        rl_deviceList=view.findViewById(R.id.fragment_home_deviceList);
        rl_deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void initData() {
        // The adapter gets the field list itself, which initDataList later refills.
        adapter=new HomeDevicesAdapter(getActivity(),this,list);
        rl_deviceList.setAdapter(adapter);
    }

    @Override
    protected void setListener() {
        iv_appSet.setOnClickListener(this);
        iv_addDevice.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fragment_home_appSet:
                startActivity(AppSettingActivity.class);
                break;
            case R.id.fragment_home_addDevice:
                startActivity(ScanDeviceActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * The adapter's add callback opens the same scan screen as the add icon.
     */
    @Override
    public void addDevice() {
        startActivity(ScanDeviceActivity.class);
    }

    @Override
    public void removeDevice(String macaddress) {
        showDeleteDeviceDialog(macaddress);
    }

    @Override
    public void settingDeivce(String macAddr) {
        // Only the MAC address is passed to the settings screen.
        Bundle bundle = new Bundle();
        bundle.putString("macAddr", macAddr);
        startActivity(DeviceSettingActivity.class, bundle);
    }

    @Override
    public void chartDevice(String macAddr, int status) {
        // The chart opens only for a status above 1; with 0 or 1 a notice is shown instead.
        if(status>1) {
            Bundle bundle = new Bundle();
            bundle.putString("macAddr", macAddr);
            startActivity(HistoryActivity.class, bundle);
        }else{
            showHistoryStatusDialog(status);
        }
    }

    /**
     * Devices not present in scanDevice keep their previous scan data; only matches are
     * overwritten.
     */
    public void updateData(){
        for (int i = 0; i <list.size() ; i++) {
            // Matching is by device address, which is the key of scanDevice.
            if(SimpleBluetoothManager.scanDevice.containsKey(list.get(i).getAddress())){
                list.get(i).setAdvData(SimpleBluetoothManager.scanDevice.get(list.get(i).getAddress()));
            }
        }

        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    private void showHistoryStatusDialog(int status) {
        Dialog dialog = new Dialog(getActivity(), R.style.NormalDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_history_status_notice, null);
        dialog.setContentView(dialogView);

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The dialog takes 80% of the screen width, so a 1080-pixel-wide screen gives an 864-pixel
        // dialog.
        lp.width = (int) (width * 0.8);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        Log.i("mytag","111");

        TextView tv_content=dialog.findViewById(R.id.history_notice_content);
        // A status of 0 shows the first notice and any other status below 2 shows the second.
        if(status==0){
            tv_content.setText(getString(R.string.dialog_history_status_notice1));
        }else{
            tv_content.setText(getString(R.string.dialog_history_status_notice2));
        }

        dialog.findViewById(R.id.tv_notice_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a bottom-anchored, full-width confirmation sheet for removing one device.
     */
    private void showDeleteDeviceDialog(String macaddr) {
        Dialog dialog = new Dialog(getActivity(), R.style.NormalDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_delete_device, null);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialogStyle);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();


        dialog.findViewById(R.id.delete_device_confirm_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The device is removed from storage first, and the list is then rebuilt from
                // storage so the row disappears.
                SimpleDB.deleteDevice(macaddr);
                initDataList();
                adapter.notifyDataSetChanged();
            }
        });

        dialog.findViewById(R.id.delete_device_cancel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
