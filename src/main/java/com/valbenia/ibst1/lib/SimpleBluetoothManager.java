/*
 * Drives Bluetooth LE work for devices advertising as T1, TS or Tx1. A scan on the background
 * "MainBleScan" HandlerThread restarts every 60 seconds and fills the static scanDevice cache from
 * advertisements. After BluetoothLeClass reports discovered services, the fff0 characteristics are
 * cached in fields and fff4 notifications are enabled. Requests are sequenced on a second Handler:
 * multi-part reads advance from onCharacteristicRead results 300 ms apart, while the device-info
 * write chain advances on 300 ms timers alone. History uses f5 for commands and the fff4 branch
 * for data, sharing historyDataLen and historyList, and results leave through EventBus events and
 * SimpleDB saves.
 */
package com.valbenia.ibst1.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.event.ConnectedDeviceEvent;
import com.valbenia.ibst1.event.DeviceHistoryDataEvent;
import com.valbenia.ibst1.event.DeviceHistoryProgressEvent;
import com.valbenia.ibst1.event.DeviceRtcDataEvent;
import com.valbenia.ibst1.event.MessageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

public class SimpleBluetoothManager {

    /**
     * Built on the first getInstance call; building it also starts the scan HandlerThread in the
     * constructor.
     */
    private static SimpleBluetoothManager instance;
    /**
     * Parsed advertisements keyed by device address. It is cleared by startBLE and on every 60 s
     * scan restart, and an f6 serial read updates the entry for the connected address if it is
     * still present.
     */
    public static Map<String, DeviceBean> scanDevice = new ConcurrentHashMap<>();

    /**
     * Samples of the current history transfer in arrival order. It is cleared when
     * READ_HISTORY_LENGTH is handled, and while it stays empty the READ_HISTORY_DATA request keeps
     * repeating.
     */
    private ArrayList<Integer> historyList = new ArrayList<>();
    /**
     * Device clock parsed from the last fff3 read. It is stored as the begin time of the next
     * saved history record and stays 0 until such a read parses.
     */
    private long beginTime;

    /**
     * True while a scan runs; the restart runnable rescans only if it is still true when the timer
     * fires.
     */
    public boolean mScanning = false;
    /**
     * Runs on the MainBleScan thread and carries only the scan-restart runnable, separate from the
     * GATT request handler below.
     */
    private Handler mHandler;
    private HandlerThread handlerThread = new HandlerThread("MainBleScan");

    public static SimpleBluetoothManager getInstance() {

        if (instance == null) {
            instance = new SimpleBluetoothManager();
        }
        return instance;
    }


    /**
     * Set by startBLE; scanLeDevice(true) calls startLeScan on it, so it relies on startBLE having
     * set it.
     */
    private BluetoothAdapter bluetoothAdapter;

    public static List<BluetoothGattService> gattlist;
    /**
     * Created once by startBLE and reused; every read, write and descriptor write below goes
     * through it.
     */
    public static BluetoothLeClass mBLE = null;
    /**
     * Characteristics of the fff0 service, each matched by UUID prefix during discovery (fff1 to
     * fffc, except fff4). Nothing resets them on disconnect, so each keeps its last assigned
     * value. Every helper does nothing while its field is null.
     */
    private BluetoothGattCharacteristic f1Characteristic;
    private BluetoothGattCharacteristic f2Characteristic;
    private BluetoothGattCharacteristic f3Characteristic;
    private BluetoothGattCharacteristic f5Characteristic;
    private BluetoothGattCharacteristic f6Characteristic;
    private BluetoothGattCharacteristic f7Characteristic;
    private BluetoothGattCharacteristic f8Characteristic;
    private BluetoothGattCharacteristic f9Characteristic;
    private BluetoothGattCharacteristic faCharacteristic;
    private BluetoothGattCharacteristic fbCharacteristic;
    private BluetoothGattCharacteristic fcCharacteristic;


    /**
     * Hex of the first three bytes of an f6 read. While null, the next f6 result is taken as this
     * version; otherwise it is taken as the serial number. writeSn puts it in front of its
     * payload.
     */
    private String deviceVersion;
    /**
     * Sample count announced by the device. At 0 the next fff4 result is read as the count header,
     * not as samples; getHistoryData resets it.
     */
    private int historyDataLen;

    private static final String TAG = "SimpleBluetoothManager";
    private static final long SCAN_PERIOD = 60000; //1分钟再扫一次

    /**
     * Gap in ms between chained steps; each public request waits twice this (600 ms) before its
     * first step, except setDeviceInfo, which waits once.
     */
    private static final int BLE_INTERVAL=300;
    /**
     * Codes used as msg.what. The write chain runs company 1, company 2, product 1, product 2,
     * place 1, 2, 3, config, RTC, then done, which is not numeric order.
     */
    private static final int WRITE_DEVICE_INFO_DONE = 0;
    private static final int READ_HISTORY_LENGTH = 1;
    private static final int READ_HISTORY_DATA = 2;
    private static final int READ_COMPANY_NAME1 = 3;
    private static final int WRITE_COMPANY_NAME1 = 4;

    private static final int READ_COMPANY_NAME2 = 5;
    private static final int WRITE_COMPANY_NAME2 = 6;

    private static final int READ_PRODUCT_NAME1 = 7;
    private static final int WRITE_PRODUCT_NAME1 = 8;

    private static final int READ_PRODUCT_NAME2 = 9;
    private static final int WRITE_PRODUCT_NAME2 = 10;

    private static final int READ_PLACE_ORIGIN1 = 11;
    private static final int WRITE_PLACE_ORIGIN1 = 12;

    private static final int READ_PLACE_ORIGIN2 = 13;
    private static final int WRITE_PLACE_ORIGIN2 = 14;

    private static final int READ_PLACE_ORIGIN3 = 15;
    private static final int WRITE_PLACE_ORIGIN3 = 16;

    private static final int READ_DEVICE_CFG = 17;
    private static final int WRITE_DEVICE_CFG = 18;

    private static final int WRITE_DEVICE_RTC = 19;
    private static final int READ_DEVICE_RTC = 20;

    /**
     * Built without an explicit Looper, so it binds to the looper of the thread that constructs
     * the manager, and all GATT requests below are issued there. Returning false lets
     * Handler.handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Only write-chain messages set obj; for empty messages it is null, and none of the
            // branches they reach use it.
            DeviceBean data= (DeviceBean) msg.obj;
            switch (msg.what) {
                case  WRITE_DEVICE_RTC:
                    writeDeviceRtc(data);
                    // Ends the write chain. At 300 ms per hop, MessageEvent(6) is posted about
                    // 3000 ms after setDeviceInfo: 300 ms for the first step plus nine more hops.
                    handler.sendEmptyMessageDelayed(WRITE_DEVICE_INFO_DONE,BLE_INTERVAL);
                    break;
                case READ_DEVICE_RTC:
                    readDeviceRtc();
                    break;
                case WRITE_DEVICE_INFO_DONE:
                    EventBus.getDefault().post(new MessageEvent(6));
                    break;
                case READ_HISTORY_LENGTH:
                    // Emptying the list before the count request lets the READ_HISTORY_DATA guard
                    // start from zero.
                    historyList.clear();
                    readHistoryLength();
                    break;
                case READ_HISTORY_DATA:
                    // Sends the data command, which also arms the next 3 s repeat, only while no
                    // sample has arrived. Once one has, the pending repeat lands here and does
                    // nothing, ending the loop.
                    if (historyList.size() == 0) {
                        readHistoryData();
                    }
                    break;
                case READ_COMPANY_NAME1:
                    readCompanyName1();
                    break;
                case READ_COMPANY_NAME2:
                    readCompanyName2();
                    break;
                case READ_PRODUCT_NAME1:
                    readProductName1();
                    break;
                case READ_PRODUCT_NAME2:
                    readProductName2();
                    break;
                case READ_PLACE_ORIGIN1:
                    readPlaceOrigin1();
                    break;
                case READ_PLACE_ORIGIN2:
                    readPlaceOrigin2();
                    break;
                case READ_PLACE_ORIGIN3:
                    readPlaceOrigin3();
                    break;
                case READ_DEVICE_CFG:
                    readDeviceCfg();
                    break;
                case WRITE_COMPANY_NAME1:
                    // Names hold the hex text stored by the read chain, 40 characters per part.
                    // companyName and productName need at least 80 characters and placeOrigin at
                    // least 120, or substring throws StringIndexOutOfBoundsException.
                    writeCompanyName1(data.getCompanyName().substring(0, 40));
                    Message message1=new Message();
                    message1.what=WRITE_COMPANY_NAME2;
                    message1.obj=data;
                    // The next step goes out 300 ms later whether or not this write succeeded;
                    // onCharacteristicWrite only logs.
                    handler.sendMessageDelayed(message1,BLE_INTERVAL);
                    break;
                case WRITE_COMPANY_NAME2:
                    writeCompanyName2(data.getCompanyName().substring(40, 80));
                    Message message2=new Message();
                    message2.what=WRITE_PRODUCT_NAME1;
                    message2.obj=data;
                    handler.sendMessageDelayed(message2,BLE_INTERVAL);
                    break;
                case WRITE_PRODUCT_NAME1:
                    writeProductName1(data.getProductName().substring(0, 40));
                    Message message3=new Message();
                    message3.what=WRITE_PRODUCT_NAME2;
                    message3.obj=data;
                    handler.sendMessageDelayed(message3,BLE_INTERVAL);
                    break;
                case WRITE_PRODUCT_NAME2:
                    writeProductName2(data.getProductName().substring(40, 80));
                    Message message4=new Message();
                    message4.what=WRITE_PLACE_ORIGIN1;
                    message4.obj=data;
                    handler.sendMessageDelayed(message4,BLE_INTERVAL);
                    break;
                case WRITE_PLACE_ORIGIN1:
                    writePlaceOrigin1(data.getPlaceOrigin().substring(0, 40));
                    Message message5=new Message();
                    message5.what=WRITE_PLACE_ORIGIN2;
                    message5.obj=data;
                    handler.sendMessageDelayed(message5,BLE_INTERVAL);
                    break;
                case WRITE_PLACE_ORIGIN2:
                    writePlaceOrigin2(data.getPlaceOrigin().substring(40, 80));
                    Message message6=new Message();
                    message6.what=WRITE_PLACE_ORIGIN3;
                    message6.obj=data;
                    handler.sendMessageDelayed(message6,BLE_INTERVAL);
                    break;
                case WRITE_PLACE_ORIGIN3:
                    // Third slice, characters 80 to 120, the last of the place text.
                    writePlaceOrigin3(data.getPlaceOrigin().substring(80, 120));
                    Message message7=new Message();
                    message7.what=WRITE_DEVICE_CFG;
                    message7.obj=data;
                    handler.sendMessageDelayed(message7,BLE_INTERVAL);

                    break;
                case WRITE_DEVICE_CFG:
                    // Config bytes are built from the same bean; the RTC step then sets the device
                    // clock from the bean's time zone.
                    writeDeviceCfg(data);
                    Message message8=new Message();
                    message8.what=WRITE_DEVICE_RTC;
                    message8.obj=data;
                    handler.sendMessageDelayed(message8,BLE_INTERVAL);
                    break;
                default:
                    break;

            }

            return false;
        }
    });

    public SimpleBluetoothManager() {
        // The thread has to be started first, because getLooper returns null for a thread that has
        // not started.
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    public void startBLE(Context context) {
        // A device without Bluetooth yields a null adapter, and startBLE then returns before
        // creating or touching mBLE.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            // enable() asks the adapter to turn on and returns without waiting; the steps below
            // continue at once.
            bluetoothAdapter.enable();
        }
        // mBLE is static, so later calls reuse the instance built with the first Context passed
        // here.
        if (mBLE == null) {
            mBLE = new BluetoothLeClass(context);
        }
        // If initialization fails, no listeners are attached and no scan starts.
        if (!mBLE.initialize()) {
            return;
        }
        // These listeners are the only path from BluetoothLeClass back into this class for
        // services, read results, write results and disconnects.
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnDisconnectListener(mOnDisconnect);
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        // Starts from an empty cache so only devices heard in this session are listed.
        scanDevice.clear();
        scanLeDevice(true);
        Log.d(TAG, "startBLE: ");
    }

    public void stopBLE() {
        // Removes the pending 60 s restart so scanning does not resume by itself.
        mHandler.removeCallbacksAndMessages(null);
        scanLeDevice(false);
        Log.d(TAG, "stopBLE: ");

    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            String devName = device.getName();
            String devAddress = device.getAddress();
            if (scanRecord == null) {
                return;
            }
            // The first 14 hex characters (7 bytes) of the record are skipped before parsing, and
            // shorter records are dropped.
            String advertising = SimpleTools.bytesToHex(scanRecord);
            if (advertising == null || advertising.length() < 14) {
                return;
            }
            advertising = advertising.substring(14);
            // Only exact names T1, TS or Tx1 are cached. A repeat from the same address replaces
            // its entry, and each accepted packet posts MessageEvent(4).
            if (devName != null && (devName.equals("T1") || devName.equals("TS") || devName.equals("Tx1"))) {
                DeviceBean readableData = BluetoothDataParser.parseAdvData(devAddress, advertising);
                scanDevice.put(devAddress, readableData);
                EventBus.getDefault().post(new MessageEvent(4));

            }
        }
    };

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Clearing first keeps at most one restart timer pending, even when the runnable calls
            // this method again.
            mHandler.removeCallbacksAndMessages(null);
            // After SCAN_PERIOD the runnable, on the MainBleScan thread, stops the scan, empties
            // scanDevice and calls back in. That arms the next timer, so the cycle repeats every
            // 60 s until stopBLE.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mScanning) {
                        mScanning = false;
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        Log.d(TAG, "run: 循环再扫");
                        scanDevice.clear();
                        scanLeDevice(true);
                    }
                }
            }, SCAN_PERIOD);
            mScanning = true;
            Log.d(TAG, "scanLeDevice: " + mScanning);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            mScanning = false;
            Log.d(TAG, "scanLeDevice: " + mScanning);
            // stopBLE can run before startBLE has set the adapter, so the null case only clears
            // the flag.
            if (bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        }
    }

    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {

        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            // Filling the characteristic fields and reporting the connection both happen in this
            // callback.
            displayGattServices(gatt);
        }
    };

    private void displayGattServices(BluetoothGatt gatt) {
        // A null service list returns here, so no ConnectedDeviceEvent is posted for this
        // discovery.
        if (mBLE.getSupportedGattServices() == null)
            return;
        gattlist = mBLE.getSupportedGattServices();
        for (BluetoothGattService gattService : gattlist) {
            // Only the fff0 service is searched; UUID.toString gives lowercase text, so the
            // lowercase prefixes match.
            if (gattService.getUuid().toString().startsWith("0000fff0")) {
                for (final BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    if (gattCharacteristic.getUuid().toString().startsWith("0000fff4")) {
                        // fff4 is subscribed, not stored: after notifications are enabled,
                        // ENABLE_NOTIFICATION_VALUE is written to each of its descriptors. History
                        // data is then handled in the fff4 branch of onCharacteristicRead.
                        if (mBLE.setCharacteristicNotification(gattCharacteristic, true)) {
                            List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                            if (descriptors != null && descriptors.size() > 0) {
                                for (BluetoothGattDescriptor descriptor : descriptors) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mBLE.writeDescriptor(descriptor);
                                }
                            }
                        }

                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff1")) {
                        f1Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff2")) {
                        f2Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff3")) {
                        f3Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff5")) {
                        f5Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff6")) {
                        f6Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff7")) {
                        f7Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff8")) {
                        f8Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fff9")) {
                        f9Characteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fffa")) {
                        faCharacteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fffb")) {
                        fbCharacteristic = gattCharacteristic;
                    } else if (gattCharacteristic.getUuid().toString().startsWith("0000fffc")) {
                        fcCharacteristic = gattCharacteristic;
                    }


                }
            }
        }
        Log.d(TAG, "OnServiceDiscoverListener:");
        // Posted after the fields are filled, so receivers can start requests right away. It is
        // posted even when no fff0 service was found and the fields kept their earlier values.
        EventBus.getDefault().post(new ConnectedDeviceEvent(gatt.getDevice().getAddress(), true));

    }

    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are ignored. Each step of the info read chain is scheduled only from a
            // successful result, so one failure ends that chain.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] returnValue = characteristic.getValue();
                if (returnValue == null) {
                    return;
                }
                // Every branch below parses this hex text, two characters per byte.
                String returnStr = SimpleTools.bytesToHex(returnValue);

                Log.i(TAG, "onCharRead " + mBluetoothGatt.getDevice().getName()
                        + " read "
                        + characteristic.getUuid().toString()
                        + " -> "
                        + returnStr);

                if (characteristic.getUuid().toString().startsWith("0000fff6")) { //read SN
                    // getDeviceVersion nulls deviceVersion, so the next f6 result lands here: its
                    // first 6 hex characters become the version and MessageEvent(2) is posted.
                    // Later f6 results go to the serial branch.
                    if (deviceVersion == null) {
                        if (returnStr.length() < 6) {
                            return;
                        }
                        deviceVersion = returnStr.substring(0, 6);

                        EventBus.getDefault().post(new MessageEvent(2));

                    } else {
                        if (returnStr.length() < 36) {
                            return;
                        }
                        // Characters 6 to 36 are the 15 bytes after the 3-byte version, turned
                        // back into text. This is the layout writeSn sends, without its 2 CRC
                        // bytes.
                        String sn = SimpleTools.hexToStr(returnStr.substring(6, 36));

                        // Looks up the device in the scan cache, which is cleared on every scan
                        // restart, so the entry may be gone; the next advertisement then carries
                        // the new serial.
                        DeviceBean readableData = scanDevice.get(mBluetoothGatt.getDevice().getAddress());
                        if (readableData != null) {
                            readableData.setSnNumber(sn);
                        }

                        // Posted whether or not a cache entry was updated.
                        EventBus.getDefault().post(new MessageEvent(3));

                    }
                } else if (characteristic.getUuid().toString().startsWith("0000fff4")) { //read/write History data


                    // The first fff4 result after getHistoryData holds the sample count in its
                    // first two bytes, low byte first; anything after them in that result is
                    // ignored.
                    if (historyDataLen == 0) {
                        if (returnStr.length() < 4) {
                            return;
                        }
                        String countHex = returnStr.substring(0, 4);
                        // Example: the header "2C01" is swapped to "012C", which is 300 samples.
                        historyDataLen = Integer.valueOf(countHex.substring(2, 4) + countHex.substring(0, 2), 16);
                        if (historyDataLen > 0) {
                            // The data command is queued at once, without the 300 ms gap.
                            handler.sendEmptyMessage(READ_HISTORY_DATA);
                        } else {
                            // A count of zero ends the transfer here: no samples follow, and it
                            // saves nothing.
                            EventBus.getDefault().post(new DeviceHistoryDataEvent(String.valueOf(System.currentTimeMillis())));
                        }


                    } else {
                        // little-endian 16-bit samples, 4 hex chars each
                        for (int i = 0; i < returnStr.length() / 4; i++) {
                            // Example: "FEFF" swaps to "FFFE" = 65534, and shortValue turns it
                            // into -2, so samples are signed 16-bit values. One to three trailing
                            // hex characters are skipped by the integer division.
                            String sampleHex = returnStr.substring(i * 4, (i + 1) * 4);
                            // Samples beyond the announced count are dropped, so the list never
                            // grows past historyDataLen.
                            if (historyList.size() == historyDataLen) {
                                break;
                            }
                            int value = Integer.valueOf(sampleHex.substring(2, 4) + sampleHex.substring(0, 2), 16).shortValue();
                            historyList.add(value);

                        }


                        // The count is nonzero here (an empty transfer completes where its count
                        // arrives), so this is true once the last announced sample has arrived.
                        if (historyList.size() == historyDataLen) {
                            //读取历史记录完成
                            long time = System.currentTimeMillis();
                            if (historyList.size() > 0) {
                                // Expects SimpleDB to already hold this address. The record is
                                // saved under the millisecond timestamp string, the same key sent
                                // in DeviceHistoryDataEvent, and beginTime comes from the last
                                // fff3 read.
                                DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                                String snNumber = deviceBean.getSnNumber();
                                HistoryBean historyBean = new HistoryBean();
                                historyBean.setSnNumber(snNumber);
                                historyBean.setTime(time);
                                historyBean.setBeginTime(beginTime);
                                historyBean.setHistoryList(historyList);
                                historyBean.setAddress(mBluetoothGatt.getDevice().getAddress());
                                SimpleDB.saveHistory(String.valueOf(time), historyBean);
                            }
                            EventBus.getDefault().post(new DeviceHistoryDataEvent(String.valueOf(time)));

                        } else {
                            // Example: 150 of 300 samples gives 50.0; a progress event follows
                            // each result that does not complete the transfer.
                            double p = historyList.size() * 100d / historyDataLen;
                            EventBus.getDefault().post(new DeviceHistoryProgressEvent(p));


                        }
                    }

                } else if (characteristic.getUuid().toString().startsWith("0000fff1")) {//读厂商名1
                    // Each part of the info read chain loads the stored device and saves it back;
                    // SimpleDB must already hold the address. The first part of a field overwrites
                    // it and later parts append, as raw hex text, which is what setDeviceInfo
                    // later slices. The next read is queued 300 ms later, in the order f1, f2, f7,
                    // f8, f9, fa, fb, fc.
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setCompanyName(returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_COMPANY_NAME2, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fff2")) {//读厂商名2
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setCompanyName(deviceBean.getCompanyName()+ returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_PRODUCT_NAME1, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fff7")) {//读产品名1
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setProductName(returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_PRODUCT_NAME2, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fff8")) {//读产品名2
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setProductName(deviceBean.getProductName() + returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_PLACE_ORIGIN1, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fff9")) {//读地址1
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setPlaceOrigin(returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_PLACE_ORIGIN2, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fffa")) {//读地址2
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setPlaceOrigin(deviceBean.getPlaceOrigin() + returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    handler.sendEmptyMessageDelayed(READ_PLACE_ORIGIN3, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fffb")) {//读地址3
                    DeviceBean deviceBean = SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress());
                    deviceBean.setPlaceOrigin(deviceBean.getPlaceOrigin() + returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);

                    handler.sendEmptyMessageDelayed(READ_DEVICE_CFG, BLE_INTERVAL);

                } else if (characteristic.getUuid().toString().startsWith("0000fffc")) {//读功能配置
                    // Last step of the read chain: BluetoothDataParser merges the config into the
                    // stored bean, and MessageEvent(5) marks the end of getDeviceInfo.
                    DeviceBean deviceBean = BluetoothDataParser.parseFcToDeviceData(SimpleDB.getDevice(mBluetoothGatt.getDevice().getAddress()), returnStr);
                    SimpleDB.saveDevice(mBluetoothGatt.getDevice().getAddress(), deviceBean);
                    EventBus.getDefault().post(new MessageEvent(5));


                } else if (characteristic.getUuid().toString().startsWith("0000fff3")) {//读取设备RTC
                    // Six bytes hold the two-digit year, month, day, hour, minute and second. Each
                    // byte is read as hex and written in decimal, so 0x0C becomes "12". Each field
                    // except the year goes through add_zore with width 2.
                    if (returnStr.length() < 12) {
                        return;
                    }
                    String year="20"+Integer.valueOf(returnStr.substring(0, 2), 16);
                    String month=Integer.valueOf(returnStr.substring(2, 4), 16)+"";
                    month= SimpleTools.add_zore(month,2);
                    String date=Integer.valueOf(returnStr.substring(4, 6), 16)+"";
                    date= SimpleTools.add_zore(date,2);
                    String HH=Integer.valueOf(returnStr.substring(6, 8), 16)+"";
                    HH= SimpleTools.add_zore(HH,2);
                    String mm=Integer.valueOf(returnStr.substring(8, 10), 16)+"";
                    mm= SimpleTools.add_zore(mm,2);
                    String ss=Integer.valueOf(returnStr.substring(10, 12), 16)+"";
                    ss= SimpleTools.add_zore(ss,2);
                    String timeStr=year+month+date+HH+mm+ss;
                    // The parsed time becomes beginTime for the next saved history record and is
                    // posted in DeviceRtcDataEvent.
                    beginTime = SimpleTools.dateToStamp(timeStr);
                    EventBus.getDefault().post(new DeviceRtcDataEvent(beginTime));


                }


            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Write results are only logged; nothing here advances a chain.
            String returnStr = SimpleTools.bytesToHex(characteristic.getValue());
            Log.i(TAG, "onCharWrite " + mBluetoothGatt.getDevice().getName()
                    + " Write "
                    + characteristic.getUuid().toString()
                    + " -> "
                    + returnStr);

        }


    };

    private BluetoothLeClass.OnDisconnectListener mOnDisconnect = new BluetoothLeClass.OnDisconnectListener() {

        @Override
        public void onDisconnect(BluetoothGatt gatt, int status) {
            // Only the event is posted; the cached characteristics, deviceVersion and history
            // state stay as they are.
            Log.d(TAG, "OnDisconnectListener:" + status);
            EventBus.getDefault().post(new ConnectedDeviceEvent(gatt.getDevice().getAddress(), false));
        }
    };

    /**
     * The read is queued 600 ms later, and its result is parsed in the fff3 branch.
     */
    public void getDeviceRtc(){
        handler.sendEmptyMessageDelayed(READ_DEVICE_RTC, BLE_INTERVAL * 2);
    }


    /**
     * Resetting the count makes the next fff4 result read as a count header. The transfer then
     * runs: count command after 600 ms, count, data command repeated every 3 s until a sample
     * arrives, samples, and finally DeviceHistoryDataEvent.
     */
    public void getHistoryData() {
        historyDataLen = 0;
        handler.sendEmptyMessageDelayed(READ_HISTORY_LENGTH, BLE_INTERVAL * 2);
    }

    /**
     * Starts the read chain at f1 after 600 ms; it ends with MessageEvent(5) once fc has been
     * read.
     */
    public void getDeviceInfo() {
        handler.sendEmptyMessageDelayed(READ_COMPANY_NAME1, BLE_INTERVAL * 2);
    }

    /**
     * Later steps read this bean again, so changes made to it before MessageEvent(6) go into the
     * writes still pending.
     */
    public void setDeviceInfo(DeviceBean data) {
        Message message1=new Message();
        message1.what=WRITE_COMPANY_NAME1;
        message1.obj=data;
        handler.sendMessageDelayed(message1,BLE_INTERVAL);
    }


    public void getDeviceVersion() {
        // Forces the next f6 result into the version branch.
        deviceVersion = null;
        readSn();
    }

    /**
     * Uses deviceVersion from an earlier f6 read. The serial is trimmed, and any length other than
     * 15 goes through add_zore and is cut to 15. The payload is the version hex, the serial hex,
     * then a CRC-16 over both sent low byte first: a CRC of "A1B2" goes out as "B2A1".
     */
    public void writeSn(String sn) {
        if (f6Characteristic != null) {
            sn = sn.trim();
            if (sn.length() != 15) {
                sn = SimpleTools.add_zore(sn, 15).substring(0, 15);
            }
            String crc = SimpleTools.intToHex(CRC16.calcCrc16(SimpleTools.hexStringToBytes(deviceVersion + SimpleTools.strToHex(sn))), 4);
            f6Characteristic.setValue(SimpleTools.hexStringToBytes(deviceVersion + SimpleTools.strToHex(sn) + crc.substring(2, 4) + crc.substring(0, 2)));
            mBLE.writeCharacteristic(f6Characteristic);
        }
    }

    public void readSn() {
        if (f6Characteristic != null) {
            mBLE.readCharacteristic(f6Characteristic);
        }
    }

    /**
     * Writes command byte 02 to f5; the count is then expected in the fff4 branch while
     * historyDataLen is 0.
     */
    private void readHistoryLength() {
        if (f5Characteristic != null) {
            f5Characteristic.setValue(SimpleTools.hexStringToBytes("02"));
            mBLE.writeCharacteristic(f5Characteristic);
        }
    }

    /**
     * Writes command byte 01 to f5; samples are then expected in the fff4 branch.
     */
    private void readHistoryData() {
        if (f5Characteristic != null) {
            f5Characteristic.setValue(SimpleTools.hexStringToBytes("01"));
            mBLE.writeCharacteristic(f5Characteristic);
            // Schedules the retry checked above; it keeps repeating until the first sample lands
            // in historyList or stopReadHistory removes it.
            handler.sendEmptyMessageDelayed(READ_HISTORY_DATA, 3000L);

        }
    }

    public void stopReadHistory() {
        // A request still waiting to be sent, or its 3 s retry, would start the transfer again.
        handler.removeMessages(READ_HISTORY_LENGTH);
        handler.removeMessages(READ_HISTORY_DATA);
        // Writes command byte 03 to f5. historyList and historyDataLen are left unchanged, so a
        // later getHistoryData starts from a reset count.
        if (f5Characteristic != null) {
            f5Characteristic.setValue(SimpleTools.hexStringToBytes("03"));
            mBLE.writeCharacteristic(f5Characteristic);
        }
    }

    /**
     * These read helpers only issue the read; each result is handled in onCharacteristicRead,
     * which queues the next part.
     */
    private void readCompanyName1() {
        if (f1Characteristic != null) {
            mBLE.readCharacteristic(f1Characteristic);
        }
    }

    /**
     * The write helpers turn a 40-character hex slice from setDeviceInfo into bytes for one
     * characteristic.
     */
    private void writeCompanyName1(String data) {
        if (f1Characteristic != null) {
            f1Characteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(f1Characteristic);
        }
    }

    private void readCompanyName2() {
        if (f2Characteristic != null) {
            mBLE.readCharacteristic(f2Characteristic);
        }
    }

    private void writeCompanyName2(String data) {
        if (f2Characteristic != null) {
            f2Characteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(f2Characteristic);
        }
    }

    private void readProductName1() {
        if (f7Characteristic != null) {
            mBLE.readCharacteristic(f7Characteristic);
        }
    }

    private void writeProductName1(String data) {
        if (f7Characteristic != null) {
            f7Characteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(f7Characteristic);
        }
    }

    private void readProductName2() {
        if (f8Characteristic != null) {
            mBLE.readCharacteristic(f8Characteristic);
        }
    }

    private void writeProductName2(String data) {
        if (f8Characteristic != null) {
            f8Characteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(f8Characteristic);
        }
    }

    private void readPlaceOrigin1() {
        if (f9Characteristic != null) {
            mBLE.readCharacteristic(f9Characteristic);
        }
    }

    private void writePlaceOrigin1(String data) {
        if (f9Characteristic != null) {
            f9Characteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(f9Characteristic);
        }
    }

    private void readPlaceOrigin2() {
        if (faCharacteristic != null) {
            mBLE.readCharacteristic(faCharacteristic);
        }
    }

    private void writePlaceOrigin2(String data) {
        if (faCharacteristic != null) {
            faCharacteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(faCharacteristic);
        }
    }

    private void readPlaceOrigin3() {
        if (fbCharacteristic != null) {
            mBLE.readCharacteristic(fbCharacteristic);
        }
    }

    private void writePlaceOrigin3(String data) {
        if (fbCharacteristic != null) {
            fbCharacteristic.setValue(SimpleTools.hexStringToBytes(data));
            mBLE.writeCharacteristic(fbCharacteristic);
        }
    }

    private void readDeviceCfg() {
        if (fcCharacteristic != null) {
            mBLE.readCharacteristic(fcCharacteristic);
        }
    }

    private void writeDeviceCfg(DeviceBean deviceBean) {
        if (fcCharacteristic != null) {
            // BluetoothDataParser builds the payload from the bean, the counterpart of
            // parseFcToDeviceData in the read chain.
            String fcData = BluetoothDataParser.parserDeviceToFcData(deviceBean);
            fcCharacteristic.setValue(SimpleTools.hexStringToBytes(fcData));
            mBLE.writeCharacteristic(fcCharacteristic);
        }
    }

    /**
     * Issues the read at once; its result becomes beginTime in the fff3 branch.
     */
    public void readDeviceRtc(){
        if (f3Characteristic != null) {
            mBLE.readCharacteristic(f3Characteristic);
        }
    }

    private void writeDeviceRtc(DeviceBean deviceBean) {
        if (f3Characteristic != null) {
            // getTimeZoneTime is expected to return six colon-separated fields with a four-digit
            // year. Each field becomes one byte: last two year digits, month, day, hour, minute,
            // second. A fixed 08 byte follows, then a CRC-16 over those seven bytes, low byte
            // first.
            String[] rtc = SimpleTools.getTimeZoneTime(deviceBean.getTimeZone()).split(":");
            String rtcStr = SimpleTools.intToHex(Integer.valueOf(rtc[0].substring(2,4)), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[1]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[2]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[3]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[4]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[5]), 2) + "08";
            String crc = SimpleTools.intToHex(CRC16.calcCrc16(SimpleTools.hexStringToBytes(rtcStr)), 4);
            f3Characteristic.setValue(SimpleTools.hexStringToBytes(rtcStr + crc.substring(2, 4) + crc.substring(0, 2)));
            mBLE.writeCharacteristic(f3Characteristic);
        }
    }

    public void writeDeviceRtc() {
        if (f3Characteristic != null) {
            // Same layout as the bean variant, but built from the phone's current time in the
            // default time zone; substring(2, 4) keeps the last two digits of the four-digit year.
            SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
            Date currentTime = new Date(System.currentTimeMillis());
            String[] rtc = df.format(currentTime).split(":");
            String rtcStr = SimpleTools.intToHex(Integer.valueOf(rtc[0].substring(2, 4)), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[1]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[2]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[3]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[4]), 2) +
                    SimpleTools.intToHex(Integer.valueOf(rtc[5]), 2) + "08";
            String crc = SimpleTools.intToHex(CRC16.calcCrc16(SimpleTools.hexStringToBytes(rtcStr)), 4);
            f3Characteristic.setValue(SimpleTools.hexStringToBytes(rtcStr + crc.substring(2, 4) + crc.substring(0, 2)));
            mBLE.writeCharacteristic(f3Characteristic);
        }
    }

}
