package com.valbenia.ibst1;

import com.valbenia.ibst1.lib.SimpleBluetoothManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's static state from one test to the next: each test starts from a new Bluetooth
 * manager and a new event bus, as a newly started app does.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void freshApp() {
        ReflectionHelpers.setStaticField(SimpleBluetoothManager.class, "instance", null);
        SimpleBluetoothManager.mBLE = null;
        SimpleBluetoothManager.gattlist = null;
        // Emptied so a logger heard in an earlier test does not show in this one.
        SimpleBluetoothManager.scanDevice.clear();
        // With defaultInstance null, EventBus.getDefault() builds a new bus without the earlier
        // tests' subscribers.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
