/*
 * Shows and edits the stored settings of one Bluetooth device, picked by the MAC address passed in
 * as "macAddr". doBusiness loads the saved DeviceBean from SimpleDB, fills the controls through
 * setData and starts a connection if the device was seen in a scan. EventBus connection and
 * message events then drive a read of the device info, a refresh of the screen and, after Save, a
 * write that ends with storing the bean and closing. Every control and dialog edits the same
 * deviceBean, which is the object sent to the device on save, and editing is enabled only when the
 * device status is 0.
 */
package com.valbenia.ibst1.view.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.event.ConnectedDeviceEvent;
import com.valbenia.ibst1.event.MessageEvent;
import com.valbenia.ibst1.lib.SimpleBluetoothManager;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.lib.SimpleTools;
import com.valbenia.ibst1.view.setting.adapter.TimeZoneAdapter;
import com.valbenia.ibst1.view.setting.widget.LoadingDialog;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick switch serves the back arrow, the save text and the interval, delay and time zone
 * rows registered in setListener.
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backImage;
    private TextView statusText;
    private TextView saveText;
    private TextView intervalText;
    private TextView delayText;
    private TextView phoneTomeZoneText;
    private TextView timeZoneText;
    private EditText companyEdit;
    private EditText productEdit;
    private EditText placeEdit;
    private TextView lowText;
    private TextView highText;
    private SegmentedGroup segmentedStop;
    private SegmentedGroup segmentedMode;
    private RadioButton modeOn;
    private RadioButton modeOff;
    private RadioButton readOn;
    private RadioButton readOff;
    private RangeSeekBar rangeSeekBar_temp;
    private RelativeLayout intervalLayout;
    private RelativeLayout delayLayout;
    private RelativeLayout timeZoneLayout;
    private ImageView intervalImage;
    private ImageView delayImage;
    private ImageView timezonImage;

    /**
     * Working copy of the device record: reloaded from SimpleDB in doBusiness and after each
     * completed read, and changed directly by every listener and dialog below.
     */
    private DeviceBean deviceBean;
    private String address;
    private LoadingDialog loadingDialog;
    /**
     * Set once the device info read has finished; it decides whether a new connection starts
     * another read and whether a lost link is retried.
     */
    private boolean getInfoDone;

    @Override
    public int bindLayout() {
        return R.layout.activity_device_setting;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created up front so onClick can show it during a write and onDestroy can dismiss it
        // unconditionally.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setDialogText(getString(R.string.saving));
        // Needed for the two @Subscribe methods to receive events; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
        EventBus.getDefault().unregister(this);
        // Ends the BLE link on the static manager when the screen closes, whether or not a read or
        // write finished.
        SimpleBluetoothManager.mBLE.disconnect();
        SimpleBluetoothManager.mBLE.close();
    }

    @Override
    public void initParms(Bundle parms) {
        // The address keys both the SimpleDB lookup and the match against connection events.
        address = parms.getString("macAddr");
    }

    @Override
    public void initView(View view) {

        backImage = findViewById(R.id.setting_iv_back);
        intervalImage = findViewById(R.id.iv_1);
        delayImage = findViewById(R.id.iv_2);
        timezonImage = findViewById(R.id.iv_3);
        statusText = findViewById(R.id.setting_tv_status);
        saveText = findViewById(R.id.setting_tv_save);
        companyEdit = findViewById(R.id.setting_edit_companyName);
        productEdit = findViewById(R.id.setting_edit_productName);
        placeEdit = findViewById(R.id.setting_edit_placeOfOrigin);
        intervalText = findViewById(R.id.setting_tv_interval_time);
        delayText = findViewById(R.id.setting_tv_delay_start_time);
        phoneTomeZoneText = findViewById(R.id.setting_tv_phone_timezone);
        timeZoneText = findViewById(R.id.setting_tv_timezone);
        highText = findViewById(R.id.setting_tv_temp_max);
        lowText = findViewById(R.id.setting_tv_temp_min);
        segmentedStop = findViewById(R.id.setting_sg_readSwitch);
        segmentedMode = findViewById(R.id.setting_sg_recode_modeSwitch);
        modeOn = findViewById(R.id.setting_mode_on);
        modeOff = findViewById(R.id.setting_mode_off);
        readOn = findViewById(R.id.setting_read_on);
        readOff = findViewById(R.id.setting_read_off);
        rangeSeekBar_temp = findViewById(R.id.setting_rangeSeek_temp);

        intervalLayout = findViewById(R.id.setting_rl_interval);
        delayLayout = findViewById(R.id.setting_rl_delay_start);
        timeZoneLayout = findViewById(R.id.setting_rl_timezone);
    }

    @Override
    public void doBusiness(Context mContext) {
        // The stored record is shown at once, before any connection, so the user sees the last
        // known values while the device info is read.
        deviceBean = SimpleDB.getDevice(address);
        setData();
        // Cleared so the first successful connection event asks the device for its info.
        getInfoDone = false;
        // A connection is tried only for an address in the scan map; otherwise the not-found
        // status stays up and no event will refresh the screen.
        if (SimpleBluetoothManager.scanDevice.containsKey(address)) {
            SimpleBluetoothManager.mBLE.connect(address);
            statusText.setText(getString(R.string.scan_code_status_linking));
            statusText.setBackgroundColor(this.getResources().getColor(R.color.statusConnecting));
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setText(getString(R.string.device_settings_notfound_status));
            statusText.setBackgroundColor(this.getResources().getColor(R.color.statusNotfound));
            statusText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Copies deviceBean into the controls and sets which ones are editable; called on start and
     * again after each read completes.
     */
    private void setData() {
        // A text field is overwritten only when the decoded, trimmed value is non-empty, so a
        // blank stored value leaves the field as it is.
        if (!TextUtils.isEmpty(SimpleTools.decode(deviceBean.getCompanyName()).trim()))
            companyEdit.setText(SimpleTools.decode(deviceBean.getCompanyName()).trim());
        if (!TextUtils.isEmpty(SimpleTools.decode(deviceBean.getProductName()).trim()))
            productEdit.setText(SimpleTools.decode(deviceBean.getProductName()).trim());
        if (!TextUtils.isEmpty(SimpleTools.decode(deviceBean.getPlaceOrigin()).trim()))
            placeEdit.setText(SimpleTools.decode(deviceBean.getPlaceOrigin()).trim());


        intervalText.setText(deviceBean.getInterval() + getString(R.string.setting_time_unit));
        delayText.setText(deviceBean.getDelay() + getString(R.string.setting_time_unit));
        // The sign comes from the number itself, so only non-negative zones need an explicit "+":
        // 8 gives "GMT+8:00", -5 gives "GMT-5:00".
        if (deviceBean.getTimeZone() >= 0)
            timeZoneText.setText(getString(R.string.device_settings_device_timezone) + "GMT+" + deviceBean.getTimeZone() + ":00");
        else
            timeZoneText.setText(getString(R.string.device_settings_device_timezone) + "GMT" + deviceBean.getTimeZone() + ":00");

        // The phone's own zone is shown beside the device zone with the same sign rule, for
        // comparison only; it is never written to the bean.
        int time_zone = SimpleTools.getTimeZone();
        if (time_zone >= 0) {
            phoneTomeZoneText.setText("(" + getString(R.string.device_settings_phone_timezone) + "GMT+" + time_zone + ":00)");
        } else {
            phoneTomeZoneText.setText("(" + getString(R.string.device_settings_phone_timezone) + "GMT" + time_zone + ":00)");
        }

        // If setListener has already run, check() fires the radio listeners, which write back the
        // value just read, so the bean does not change.
        if (deviceBean.isReadStop())
            segmentedStop.check(R.id.setting_read_on);
        else
            segmentedStop.check(R.id.setting_read_off);

        if (deviceBean.isRecodeMode())
            segmentedMode.check(R.id.setting_mode_on);
        else
            segmentedMode.check(R.id.setting_mode_off);

        // Temperatures are stored in tenths of a degree, so 255 shows as 25.5; the stored pair is
        // used only if both ends fit inside the seek bar's range, otherwise the bar falls back to
        // 20 to 28.
        if (rangeSeekBar_temp.getMaxProgress() >= (deviceBean.getLowTemp() / 10.0F) && rangeSeekBar_temp.getMinProgress() <= (deviceBean.getLowTemp() / 10.0F)
                && rangeSeekBar_temp.getMaxProgress() >= (deviceBean.getHighTemp() / 10.0F) && rangeSeekBar_temp.getMinProgress() <= (deviceBean.getHighTemp() / 10.0F))
            rangeSeekBar_temp.setProgress(deviceBean.getLowTemp() / 10.0F, deviceBean.getHighTemp() / 10.0F);
        else
            rangeSeekBar_temp.setProgress(20, 28);


        // Status 0 enables every editing control and shows the row arrows; any other status
        // disables them all and hides the arrows, making the screen read-only.
        if (deviceBean.getStatus() == 0) {
            //写权限
            companyEdit.setEnabled(true);
            productEdit.setEnabled(true);
            placeEdit.setEnabled(true);
            intervalLayout.setEnabled(true);
            delayLayout.setEnabled(true);
            timeZoneLayout.setEnabled(true);
            rangeSeekBar_temp.setEnabled(true);
            modeOn.setEnabled(true);
            modeOff.setEnabled(true);
            readOn.setEnabled(true);
            readOff.setEnabled(true);
            intervalImage.setVisibility(View.VISIBLE);
            delayImage.setVisibility(View.VISIBLE);
            timezonImage.setVisibility(View.VISIBLE);
        } else {
            //没有写
            companyEdit.setEnabled(false);
            productEdit.setEnabled(false);
            placeEdit.setEnabled(false);
            intervalLayout.setEnabled(false);
            delayLayout.setEnabled(false);
            timeZoneLayout.setEnabled(false);
            rangeSeekBar_temp.setEnabled(false);
            modeOn.setEnabled(false);
            modeOff.setEnabled(false);
            readOn.setEnabled(false);
            readOff.setEnabled(false);
            intervalImage.setVisibility(View.INVISIBLE);
            delayImage.setVisibility(View.INVISIBLE);
            timezonImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setListener() {
        backImage.setOnClickListener(this);
        saveText.setOnClickListener(this);
        intervalLayout.setOnClickListener(this);
        delayLayout.setOnClickListener(this);
        timeZoneLayout.setOnClickListener(this);


        // Radio choices go straight into the bean; nothing reaches the device until Save.
        segmentedStop.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.setting_read_on)
                    deviceBean.setReadStop(true);
                else
                    deviceBean.setReadStop(false);
            }
        });

        segmentedMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.setting_mode_on)
                    deviceBean.setRecodeMode(true);
                else
                    deviceBean.setRecodeMode(false);
            }
        });

        rangeSeekBar_temp.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {
                // Values are rounded to one decimal before being scaled to tenths: a left value of
                // 25.46 formats to "25.5" and is stored as 255.
                String left_t = String.format(Locale.ENGLISH, "%.1f", leftValue);
                String right_t = String.format(Locale.ENGLISH, "%.1f", rightValue);
                deviceBean.setLowTemp((int) (Double.valueOf(left_t) * 10));
                deviceBean.setHighTemp((int) (Double.valueOf(right_t) * 10));
                // Fahrenheit only changes the labels; the bean always keeps the unconverted
                // tenths. For example 25.5 is shown as 25.5 * 1.8 + 32 = 77.9.
                if (MainApplication.getIntance().getTempUnit().equals("F")) {
                    left_t = String.format(Locale.ENGLISH, "%.1f", Double.valueOf(left_t) * 1.8 + 32);
                    right_t = String.format(Locale.ENGLISH, "%.1f", Double.valueOf(right_t) * 1.8 + 32);
                }
                lowText.setText(getString(R.string.setting_alert_low) + left_t + SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit()));
                highText.setText(getString(R.string.setting_alert_high) + right_t + SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit()));
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.setting_iv_back:
                finish();
                break;
            case R.id.setting_tv_save:
                // The text fields are read only at save time; each is encoded and passed to
                // add_zore_after with 80, 80 or 120 before being stored in the bean.
                String company = SimpleTools.encode(companyEdit.getText().toString());
                deviceBean.setCompanyName(SimpleTools.add_zore_after(company, 80));
                String product = SimpleTools.encode(productEdit.getText().toString());
                deviceBean.setProductName(SimpleTools.add_zore_after(product, 80));
                String place = SimpleTools.encode(placeEdit.getText().toString());
                deviceBean.setPlaceOrigin(SimpleTools.add_zore_after(place, 120));

                // The write is asynchronous: the loading dialog stays up until the type 6 message
                // arrives, and then onMessageEvent stores the bean and closes the screen.
                SimpleBluetoothManager.getInstance().setDeviceInfo(deviceBean);
                loadingDialog.show();
                break;
            case R.id.setting_rl_interval:
                showSetIntervalDialog();
                break;
            case R.id.setting_rl_delay_start:
                showSetDelayDialog();
                break;
            case R.id.setting_rl_timezone:
                showSetTimeZoneDialog();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        if (messageEvent.getEventType() == 5) {
            // 设备信息读取完成
            getInfoDone = true;
            // Reloading from SimpleDB replaces the in-memory bean, so any edits made before the
            // read finished are discarded and the controls are refilled by setData.
            deviceBean = SimpleDB.getDevice(address);
            statusText.setVisibility(View.GONE);
            // Save becomes visible only for a writable device; a read-only device can be viewed
            // but never written.
            if (deviceBean.getStatus() == 0)
                saveText.setVisibility(View.VISIBLE);
            setData();
        } else if (messageEvent.getEventType() == 6) {
            // 设备信息写入完成
            SimpleDB.saveDevice(address, deviceBean);
            loadingDialog.dismiss();
            finish();
        }
    }

    /**
     * 设备连接状态变化：已连接时读取设备信息，断开时重新连接
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectedDeviceEvent(ConnectedDeviceEvent event) {
        // Events for other devices are ignored.
        if (event.getMacAddr().equals(address)) {
            if (event.isConnected()) {
                // A reconnection after the info is already loaded only restores the Save button;
                // it does not read again, so the user's pending edits are kept.
                if (!getInfoDone) {
                    SimpleBluetoothManager.getInstance().getDeviceInfo();
                    statusText.setText(getString(R.string.device_settings_loading_data));
                    statusText.setBackgroundColor(this.getResources().getColor(R.color.statusConnected));
                    statusText.setVisibility(View.VISIBLE);
                } else {
                    statusText.setVisibility(View.GONE);
                    saveText.setVisibility(View.VISIBLE);
                }
            } else {
                // A lost link is retried while the info is still unread or the device is writable;
                // a read-only device whose info is loaded is left disconnected, since nothing more
                // is needed from it.
                if (!getInfoDone || deviceBean.getStatus() == 0) {
                    SimpleBluetoothManager.mBLE.connect(address);
                    statusText.setText(getString(R.string.scan_code_status_linking));
                    statusText.setBackgroundColor(this.getResources().getColor(R.color.statusConnecting));
                    statusText.setVisibility(View.VISIBLE);
                    // Save is hidden while reconnecting, so a write is never started on a dropped
                    // link.
                    saveText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks for the interval as a whole number from 1 to 240 and stores it in the bean only on
     * confirm.
     */
    private void showSetIntervalDialog() {
        final Dialog dialog = new Dialog(this);
        View contentView = View.inflate(this, R.layout.dialog_setting_interval, null);
        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final EditText editText = dialog.findViewById(R.id.et_setting_interval);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence.toString())) {
                    int temp = Integer.parseInt(editText.getText().toString());
                    // Out-of-range input is replaced as it is typed: "300" becomes "240" and "0"
                    // becomes "1". The replacement calls this watcher again, but the new value is
                    // in range so it stops there.
                    if (temp > 240) {
                        editText.setText(String.valueOf(240));
                    } else if (temp < 1) {
                        editText.setText(String.valueOf(1));
                    }
                    // setText puts the cursor back at the start, so it is moved to the end to let
                    // typing continue naturally.
                    editText.setSelection(editText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.findViewById(R.id.tv_setting_interval_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_setting_interval_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field on confirm leaves both the label and the bean unchanged.
                dialog.dismiss();
                String text = editText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    intervalText.setText(text + getString(R.string.setting_time_unit));
                    deviceBean.setInterval(Integer.valueOf(text));
                }
            }
        });
    }

    /**
     * Same input rules as the interval dialog (1 to 240, clamped while typing, applied only on a
     * non-empty confirm), but the result goes to the delay label and the bean's delay.
     */
    private void showSetDelayDialog() {
        final Dialog dialog = new Dialog(this);
        View contentView = View.inflate(this, R.layout.dialog_setting_delay, null);
        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        final EditText editText = dialog.findViewById(R.id.et_setting_delay);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (!TextUtils.isEmpty(charSequence.toString())) {
                    int temp = Integer.parseInt(editText.getText().toString());
                    if (temp > 240) {
                        editText.setText(String.valueOf(240));
                    } else if (temp < 1) {
                        editText.setText(String.valueOf(1));
                    }
                    editText.setSelection(editText.getText().length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        dialog.findViewById(R.id.tv_setting_delay_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_setting_delay_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String text = editText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    delayText.setText(text + getString(R.string.setting_time_unit));
                    deviceBean.setDelay(Integer.valueOf(text));
                }
            }
        });

    }

    private void showSetTimeZoneDialog() {
        final Dialog dialog = new Dialog(this);
        View contentView = View.inflate(this, R.layout.dialog_setting_timezone, null);
        dialog.setContentView(contentView);
        // The time zone dialog is sized from the screen: 80% of its width and 50% of its height,
        // so on a 1080 x 1920 screen it is 864 x 960 pixels.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (width * 0.8); // 宽度
        lp.height = (int) (height * 0.5); // 高度
        dialog.getWindow().setAttributes(lp);
        dialog.show();

        ListView listView = dialog.findViewById(R.id.timezone_list);
        final List<Integer> timeList = new ArrayList();
        // Builds the 24 whole-hour offsets from -11 at index 0 up to +12 at index 23.
        for (int i = 0; i < 24; i++) {
            timeList.add(i - 11);
        }
        listView.setAdapter(new TimeZoneAdapter(DeviceSettingActivity.this, timeList, deviceBean.getTimeZone(), new TimeZoneAdapter.TimeZoneCallBack() {
            @Override
            public void checkTimezone(int position) {
                // Picking a row stores that offset in the bean, updates the label and closes the
                // dialog; the change reaches the device only through Save.
                deviceBean.setTimeZone(timeList.get(position));
                if (deviceBean.getTimeZone() >= 0)
                    timeZoneText.setText("GMT+" + deviceBean.getTimeZone() + ":00");
                else
                    timeZoneText.setText("GMT" + deviceBean.getTimeZone() + ":00");
                dialog.dismiss();
            }
        }));
        // Reverses the index mapping to scroll to the current zone: +8 is at index 19 and -11 at
        // index 0.
        listView.setSelection(deviceBean.getTimeZone() + 11);
    }

}
