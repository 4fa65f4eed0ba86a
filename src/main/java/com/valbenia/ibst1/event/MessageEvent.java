package com.valbenia.ibst1.event;

/**
 * A plain notice on the EventBus: 1 device list changed, 2 version read, 3 serial read, 4 new scan
 * data, 5 device info read, 6 device info written.
 */
public class MessageEvent {

    /**
     * Compare against the numbers listed above; no constants name them.
     */
    private int eventType;

    public MessageEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
