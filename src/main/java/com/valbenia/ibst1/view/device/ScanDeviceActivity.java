package com.valbenia.ibst1.view.device;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.event.ConnectedDeviceEvent;
import com.valbenia.ibst1.event.MessageEvent;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.adapter.AddDeviceAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Scans for loggers that are not saved yet and saves the checked ones. A logger still carrying the
 * placeholder serial is linked first: connect, read the version (event 2), write the serial typed
 * by the user, read it back (event 3), after which its row becomes checkable.
 */
public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener, AddDeviceAdapter.AddDeviceCallBack {

    // Same spacing as the manager's BLE steps: one GATT operation at a time.
    private static final int BLE_INTERVAL = 300;

    private TextView backText;
    private TextView statusText;
    private Button addButton;
    private RecyclerView deviceList;

    /**
     * The adapter holds this same list, so refreshList edits it in place and never replaces it.
     */
    private List<DeviceBean> list = new ArrayList<>();
    private AddDeviceAdapter adapter;
    /**
     * Main looper: the delayed BLE calls run on the UI thread, like the MAIN-mode subscribers.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // The logger being linked and the serial to write into it.
    private String linkAddress;
    private String linkSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unregistered only in onDestroy, so events still arrive while another screen covers this
        // one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped here rather than in onDestroy: the home page resumes before this screen is
        // destroyed and starts its own scan only while none is running.
        if (isFinishing()) {
            SimpleBluetoothManager.getInstance().stopBLE();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending version and serial reads so none runs after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
        // linkAddress is set only by the confirm button, so mBLE is touched here only if a link
        // was started from this screen, even one that already finished.
        if (linkAddress != null) {
            SimpleBluetoothManager.mBLE.disconnect();
            SimpleBluetoothManager.mBLE.close();
        }
    }

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_scan_device;
    }

    @Override
    public void initView(View view) {
        backText = findViewById(R.id.scan_tv_back);
        statusText = findViewById(R.id.scan_tv_status);
        addButton = findViewById(R.id.scan_btn_add);
        deviceList = findViewById(R.id.scan_rv_device);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddDeviceAdapter(this, this, list);
        deviceList.setAdapter(adapter);
    }

    @Override
    public void setListener() {
        backText.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        SimpleBluetoothManager.getInstance().startBLE(this);
        refreshList();
    }

    /**
     * Rebuilds the list in place from the scan cache, leaving out saved devices. Rows keep their
     * places and newly heard loggers go last, so a checked row stays where it was. A logger missing
     * from the cache (emptied at every scan restart) keeps its row until a rescan.
     */
    private void refreshList() {
        // Old rows go in first. putAll then replaces their beans by address without moving them
        // (LinkedHashMap keeps first-insertion order on re-put) and appends new addresses last.
        Map<String, DeviceBean> rows = new LinkedHashMap<>();
        for (DeviceBean bean : list) {
            rows.put(bean.getAddress(), bean);
        }
        rows.putAll(SimpleBluetoothManager.scanDevice);
        list.clear();
        // Saved devices are filtered out on every refresh, so a logger saved elsewhere drops out
        // on the next one.
        ArrayList<String> allMacAddress = SimpleDB.getAllMacAddress();
        for (DeviceBean bean : rows.values()) {
            if (!allMacAddress.contains(bean.getAddress())) {
                list.add(bean);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_tv_back:
                finish();
                break;
            case R.id.scan_btn_add:
                addCheckedDevices();
                break;
            default:
                break;
        }
    }

    /**
     * Saves the checked devices and closes; with none checked nothing happens.
     */
    private void addCheckedDevices() {
        boolean added = false;
        for (DeviceBean bean : list) {
            // Checked state is looked up by address, so it follows the logger rather than the row
            // position.
            if (adapter.getItemChecked(bean.getAddress())) {
                SimpleDB.saveDevice(bean.getAddress(), bean);
                added = true;
            }
        }
        if (added) {
            EventBus.getDefault().post(new MessageEvent(1));
            finish();
        }
    }

    @Override
    public void reScanDevice() {
        // Stop before start so a fresh scan begins. Clearing the list then drops rows no longer
        // heard, which refreshList alone would keep.
        SimpleBluetoothManager.getInstance().stopBLE();
        SimpleBluetoothManager.getInstance().startBLE(this);
        list.clear();
        refreshList();
    }

    @Override
    public void scanCode(String address) {
        final Dialog dialog = new Dialog(this, R.style.EditTextDialog);
        dialog.setContentView(View.inflate(this, R.layout.dialog_scan_code, null));
        // Width is set after show() so the dialog theme's own size does not replace it.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final EditText editText = dialog.findViewById(R.id.scan_code_et_sn);
        dialog.findViewById(R.id.scan_code_tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.scan_code_tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sn = editText.getText().toString().trim();
                // An empty field keeps the dialog open and starts nothing.
                if (TextUtils.isEmpty(sn)) {
                    return;
                }
                dialog.dismiss();
                // Both fields are set before connect() so the connection event that follows can be
                // matched to this logger.
                linkAddress = address;
                linkSn = sn;
                SimpleBluetoothManager.mBLE.connect(address);
                statusText.setText(getString(R.string.scan_code_status_linking));
                statusText.setBackgroundColor(getResources().getColor(R.color.statusConnecting));
                statusText.setVisibility(View.VISIBLE);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getEventType() == 4) {
            refreshList();
        } else if (event.getEventType() == 2 && linkAddress != null) {
            // Version read: write the serial, then read it back one interval later.
            SimpleBluetoothManager.getInstance().writeSn(linkSn);
            // linkAddress is never cleared here, so any later event 2 writes linkSn again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SimpleBluetoothManager.getInstance().readSn();
                }
            }, BLE_INTERVAL);
        } else if (event.getEventType() == 3) {
            // The manager has put the new serial into the scan cache's bean.
            statusText.setVisibility(View.GONE);
            // Not gated on linkAddress: any serial read-back hides the status and refreshes the
            // list.
            refreshList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedDeviceEvent(ConnectedDeviceEvent event) {
        // A null linkAddress never equals the event's address, so without a link every connection
        // event is ignored.
        if (!event.getMacAddr().equals(linkAddress)) {
            return;
        }
        if (event.isConnected()) {
            // Waits like the manager's own reads, so the notification setup finishes first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 600 ms after the connect event (BLE_INTERVAL * 2).
                    SimpleBluetoothManager.getInstance().getDeviceVersion();
                }
            }, BLE_INTERVAL * 2);
        } else {
            // A disconnect only hides the status; linkAddress and linkSn stay set.
            statusText.setVisibility(View.GONE);
        }
    }
}
