package com.valbenia.ibst1.event;

/**
 * Posted while history samples arrive; progress in percent.
 */
public class DeviceHistoryProgressEvent {

    /**
     * Percent, so 0 to 100, not a 0..1 fraction.
     */
    private double progress;

    public DeviceHistoryProgressEvent(double progress) {
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }
}
