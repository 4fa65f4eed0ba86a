package com.valbenia.ibst1.event;

/**
 * Posted when a history transfer ends; time is the key of the saved record (millis as text).
 */
public class DeviceHistoryDataEvent {

    /**
     * Pass to SimpleDB.getHistory; a record may not exist for it.
     */
    private String time;

    public DeviceHistoryDataEvent(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }
}
