package com.valbenia.ibst1.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbenia.ibst1.MainApplication;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.bean.HistoryBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * What the app keeps on the phone, as Gson JSON in one SharedPreferences file: devices by address
 * (listed in the order they were first saved), history records by their time string (listed
 * newest first) and the remarks of each device (keyed by reading time in seconds).
 * Writes are committed at once so they survive the app being closed.
 */
public class SimpleDB {

    private static final String PREFS_NAME = "simple_db";
    private static final String KEY_DEVICES = "device_list";
    private static final String KEY_HISTORIES = "history_list";
    private static final String PREFIX_DEVICE = "device_";
    private static final String PREFIX_HISTORY = "history_";
    private static final String PREFIX_MARK = "mark_";

    /**
     * Gson is thread-safe, so one shared instance serves every call.
     */
    private static final Gson gson = new Gson();

    private static SharedPreferences getPreferences() {
        return MainApplication.getIntance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A new empty list when the key has no value yet.
     */
    private static ArrayList<String> getList(String key) {
        String json = getPreferences().getString(key, null);
        if (json == null) {
            return new ArrayList<>();
        }
        // The TypeToken keeps the element type, which erasure would otherwise lose.
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static synchronized ArrayList<String> getAllMacAddress() {
        return getList(KEY_DEVICES);
    }

    /**
     * The saved device. When none is saved under this address (a record of a deleted device) it
     * gives a device of that address with no saved values.
     */
    public static synchronized DeviceBean getDevice(String address) {
        String json = getPreferences().getString(PREFIX_DEVICE + address, null);
        if (json == null) {
            DeviceBean empty = new DeviceBean();
            empty.setAddress(address);
            return empty;
        }
        // Fields absent from the stored JSON keep their Java defaults: 0, false or null.
        return gson.fromJson(json, DeviceBean.class);
    }

    /**
     * The record and the address index go into one commit together, and synchronized keeps this
     * read-modify-write from interleaving with another in this process.
     */
    public static synchronized void saveDevice(String address, DeviceBean device) {
        ArrayList<String> list = getList(KEY_DEVICES);
        // Saving an existing address keeps its place, so the list order is that of the first save.
        if (!list.contains(address)) {
            list.add(address);
        }
        getPreferences().edit()
                .putString(PREFIX_DEVICE + address, gson.toJson(device))
                .putString(KEY_DEVICES, gson.toJson(list))
                .commit();
    }

    public static synchronized void deleteDevice(String address) {
        ArrayList<String> list = getList(KEY_DEVICES);
        // Removing an address that is not listed leaves the list as it was.
        list.remove(address);
        getPreferences().edit()
                .remove(PREFIX_DEVICE + address)
                .putString(KEY_DEVICES, gson.toJson(list))
                .commit();
    }

    /**
     * The time strings of all saved records, newest first.
     */
    public static synchronized ArrayList<String> getAllHistoryTime() {
        ArrayList<String> list = getList(KEY_HISTORIES);
        // Sorted on each call; the stored list stays in the order of saving.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Compared as numbers, since as strings "9" would sort after "10"; a key that is
                // not a number throws NumberFormatException.
                return Long.compare(Long.parseLong(b), Long.parseLong(a));
            }
        });
        return list;
    }

    /**
     * The record saved under this time string. When none is saved (an empty transfer posts its
     * time but saves nothing) it gives a record without readings, which HistoryActivity shows as
     * no history.
     */
    public static synchronized HistoryBean getHistory(String time) {
        String json = getPreferences().getString(PREFIX_HISTORY + time, null);
        if (json == null) {
            HistoryBean empty = new HistoryBean();
            empty.setHistoryList(new ArrayList<Integer>());
            return empty;
        }
        return gson.fromJson(json, HistoryBean.class);
    }

    public static synchronized void saveHistory(String time, HistoryBean history) {
        ArrayList<String> list = getList(KEY_HISTORIES);
        // Saving under an existing time overwrites the record without adding a second index entry.
        if (!list.contains(time)) {
            list.add(time);
        }
        getPreferences().edit()
                .putString(PREFIX_HISTORY + time, gson.toJson(history))
                .putString(KEY_HISTORIES, gson.toJson(list))
                .commit();
    }

    public static synchronized void deleteHistory(String time) {
        ArrayList<String> list = getList(KEY_HISTORIES);
        list.remove(time);
        getPreferences().edit()
                .remove(PREFIX_HISTORY + time)
                .putString(KEY_HISTORIES, gson.toJson(list))
                .commit();
    }

    /**
     * The remarks of a device (reading time in seconds as text to remark), or null when none are
     * saved.
     */
    public static synchronized Map<String, String> getDeviceHistoryMarkData(String address) {
        // deleteDevice does not remove these, so remarks stay under the address.
        String json = getPreferences().getString(PREFIX_MARK + address, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, new TypeToken<HashMap<String, String>>() {
        }.getType());
    }

    public static synchronized void saveDeviceHistoryMarkData(String address, Map<String, String> markData) {
        // Replaces all remarks of the device; pass the full map, not only the new entries.
        getPreferences().edit()
                .putString(PREFIX_MARK + address, gson.toJson(markData))
                .commit();
    }
}
