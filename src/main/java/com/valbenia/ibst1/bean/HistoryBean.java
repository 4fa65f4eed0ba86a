package com.valbenia.ibst1.bean;

import java.util.ArrayList;

/**
 * One history record read from a logger: readings in tenths of °C, the time it was saved (its key)
 * and the device time of the first reading, both in milliseconds.
 */
public class HistoryBean {

    private String snNumber;
    /**
     * Also the key the record is saved under in SimpleDB, as text.
     */
    private long time;
    private long beginTime;
    /**
     * Readings in tenths of °C; empty, not null, in the record SimpleDB gives for an unknown key.
     */
    private ArrayList<Integer> historyList;
    private String address;

    public String getSnNumber() {
        return snNumber;
    }

    public void setSnNumber(String snNumber) {
        this.snNumber = snNumber;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public ArrayList<Integer> getHistoryList() {
        return historyList;
    }

    public void setHistoryList(ArrayList<Integer> historyList) {
        this.historyList = historyList;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
