package com.valbenia.ibst1.bean;

/**
 * A saved or scanned logger. Temperatures are tenths of a degree Celsius; the names are hex text
 * (see SimpleTools.encode).
 */
public class DeviceBean {

    /**
     * The Bluetooth address; SimpleDB saves devices and their remarks under it.
     */
    private String address;
    /**
     * At most 16 characters when read from an advertisement, with trailing spaces and 00 padding
     * trimmed.
     */
    private String snNumber;
    // current reading, tenths of °C
    private int temp;
    // battery level in percent
    private int battery;
    // 0 fine, 1 high alarm, 2 low alarm
    private int alarm;
    // 0 not recording (writable), 1 delayed start, 2 recording, 3 stopped
    private int status;
    // minutes
    private int interval;
    /**
     * Start delay in minutes, as written to config bytes 2..3.
     */
    private int delay;
    // hours from GMT
    private int timeZone;
    /**
     * Config byte 5: true when it is 1.
     */
    private boolean readStop;
    // true: loop recording
    private boolean recodeMode;
    // alarm limits, tenths of °C
    private int lowTemp;
    /**
     * Same unit as lowTemp; config bytes 9..10.
     */
    private int highTemp;
    private String companyName;
    private String productName;
    private String placeOrigin;

    /**
     * Copies what an advertisement carries (serial, temperature, battery, alarm, status) and keeps
     * the rest of this device as saved.
     */
    public void setAdvData(DeviceBean adv) {
        // A null advertisement leaves this device unchanged.
        if (adv == null) {
            return;
        }
        // A missing serial keeps the saved one, but temperature, battery, alarm and status are
        // always replaced, even by zeros.
        if (adv.getSnNumber() != null) {
            this.snNumber = adv.getSnNumber();
        }
        this.temp = adv.getTemp();
        this.battery = adv.getBattery();
        this.alarm = adv.getAlarm();
        this.status = adv.getStatus();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSnNumber() {
        return snNumber;
    }

    public void setSnNumber(String snNumber) {
        this.snNumber = snNumber;
    }

    /**
     * Tenths of a degree: 253 is 25.3 °C and -45 is -4.5 °C.
     */
    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Minutes; written as an unsigned 16-bit value, so at most 65535.
     */
    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isReadStop() {
        return readStop;
    }

    public void setReadStop(boolean readStop) {
        this.readStop = readStop;
    }

    public boolean isRecodeMode() {
        return recodeMode;
    }

    public void setRecodeMode(boolean recodeMode) {
        this.recodeMode = recodeMode;
    }

    public int getLowTemp() {
        return lowTemp;
    }

    public void setLowTemp(int lowTemp) {
        this.lowTemp = lowTemp;
    }

    public int getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(int highTemp) {
        this.highTemp = highTemp;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPlaceOrigin() {
        return placeOrigin;
    }

    public void setPlaceOrigin(String placeOrigin) {
        this.placeOrigin = placeOrigin;
    }
}
