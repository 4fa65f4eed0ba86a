package com.valbenia.ibst1.event;

/**
 * Posted when a device is connected (services discovered) or disconnected.
 */
public class ConnectedDeviceEvent {

    private String macAddr;
    /**
     * true once services are discovered, not merely when the link comes up.
     */
    private boolean connected;

    public ConnectedDeviceEvent(String macAddr, boolean connected) {
        this.macAddr = macAddr;
        this.connected = connected;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public boolean isConnected() {
        return connected;
    }
}
