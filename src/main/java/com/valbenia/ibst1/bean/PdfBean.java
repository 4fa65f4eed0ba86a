package com.valbenia.ibst1.bean;

/**
 * One row of the PDF reading table: its number (from 1), time in milliseconds and reading in
 * tenths of °C.
 */
public class PdfBean {

    private int sn;
    private long time;
    /**
     * Tenths of °C, as in the history list: 253 stands for 25.3 °C.
     */
    private int temp;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }
}
