package com.valbenia.ibst1.event;

/**
 * Posted when the device clock is read; beginTime in milliseconds.
 */
public class DeviceRtcDataEvent {

    /**
     * Milliseconds, the unit HistoryBean.beginTime uses.
     */
    private long beginTime;

    public DeviceRtcDataEvent(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getBeginTime() {
        return beginTime;
    }
}
