/*
 * Wraps one Android BluetoothGatt link so that callers run initialize once, then connect with an
 * address, and later read, write or enable notifications on characteristics taken from
 * getSupportedGattServices. Every call after initialize works on the single mBluetoothGatt field;
 * connect to a new address replaces it and close clears it. Reads, writes and descriptor writes
 * return before the device answers, and their outcome comes back through mGattCallback to
 * whichever listeners are set when the event arrives. With no listener set, an event is only
 * logged or is dropped.
 */
package com.valbenia.ibst1.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * GATT client for one logger at a time. Connecting starts service discovery; discovered services,
 * disconnects, reads, writes and notifications are handed to the listeners. A notification is
 * reported as a successful read, since the history data arrives that way.
 */
public class BluetoothLeClass {

    private static final String TAG = "BluetoothLeClass";

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last connectGatt call, kept so that connect can reuse mBluetoothGatt for the
     * same device; close leaves it set, so the null gatt check in connect forces a new link
     * afterwards.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until the first connect and again after close; each wrapper below then returns at once,
     * giving false where it returns a boolean.
     */
    private BluetoothGatt mBluetoothGatt;

    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt, int status);
    }

    /**
     * Reads get their real GATT status and notifications get GATT_SUCCESS, while the write
     * callback passes no status at all.
     */
    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public BluetoothLeClass(Context context) {
        mContext = context;
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener listener) {
        mOnServiceDiscoverListener = listener;
    }

    public void setOnDisconnectListener(OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener listener) {
        mOnDataAvailableListener = listener;
    }

    /**
     * One callback is shared by every gatt this class opens; it reads the listener fields at event
     * time, so a listener set later still gets later events.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states such as connecting and disconnecting fall through both branches
            // and are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected, discovering services");
                // Services reach callers only through onServiceDiscover after this discovery
                // succeeds; until then getSupportedGattServices has nothing useful.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected: " + status);
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery, or a successful one with no listener set, is only logged.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            } else {
                Log.w(TAG, "onServicesDiscovered: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // notifications (fff4) are handled like a successful read
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
            }
        }
    };

    /**
     * Gets the adapter; false when the phone has no Bluetooth.
     */
    public boolean initialize() {
        // The manager is looked up once and kept, but the adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the device; the result arrives through the listeners. Reconnects the existing
     * gatt when it is for the same address.
     */
    public boolean connect(final String address) {
        // This needs a successful initialize first; otherwise nothing is attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // The result is whether the reconnect request was accepted, not whether the link is
            // up.
            return mBluetoothGatt.connect();
        }
        // getRemoteDevice throws for a malformed address instead of returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // only one link at a time
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // A true result only means the request was issued; the outcome arrives in
        // onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only drops the link; the gatt stays open so that connect can reuse it for the same
        // address, and close must still be called to release it.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The platform's boolean result is discarded; the value arrives later in
        // onCharacteristicRead.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The platform sends the value already stored in the characteristic, so the caller sets it
        // first; the result comes back in onCharacteristicWrite.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        // This only enables local delivery; the device starts sending after the caller also writes
        // its client configuration descriptor through writeDescriptor.
        return mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Services of the connected device; valid after discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            // The list is null before connect or after close, and empty until discovery has
            // finished.
            return null;
        }
        return mBluetoothGatt.getServices();
    }
}
