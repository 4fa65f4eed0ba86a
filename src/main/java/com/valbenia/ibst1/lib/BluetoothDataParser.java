package com.valbenia.ibst1.lib;

import com.valbenia.ibst1.bean.DeviceBean;

/**
 * Reads and writes the logger's data layouts. Multi-byte numbers are big-endian; temperatures are
 * tenths of °C as signed 16-bit values.
 *
 * Advertisement (scan record after its first 7 bytes), 21 bytes:
 * <pre>
 *   0..15  serial, 16 ASCII chars (a shorter serial is padded with 00 bytes, which are trimmed)
 *   16..17 temperature, signed
 *   18     battery, percent
 *   19     alarm: 0 fine, 1 high, 2 low
 *   20     status: 0 not recording, 1 delayed start, 2 recording, 3 stopped
 * </pre>
 * Config (fffc value), 11 bytes:
 * <pre>
 *   0..1   record interval, minutes
 *   2..3   start delay, minutes
 *   4      time zone, hours, signed
 *   5      read-stop: 1 on, 0 off
 *   6      record mode: 1 on, 0 off
 *   7..8   low alarm limit, signed
 *   9..10  high alarm limit, signed
 * </pre>
 */
public class BluetoothDataParser {

    /**
     * hex must hold at least 42 characters (21 bytes); a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static DeviceBean parseAdvData(String address, String hex) {
        DeviceBean bean = new DeviceBean();
        bean.setAddress(address);
        bean.setSnNumber(SimpleTools.hexToStr(hex.substring(0, 32)).trim());
        // Chars 32..35 are bytes 16..17: FF38 gives -200, that is -20.0 °C.
        bean.setTemp(signed16(hex.substring(32, 36)));
        bean.setBattery(Integer.parseInt(hex.substring(36, 38), 16));
        bean.setAlarm(Integer.parseInt(hex.substring(38, 40), 16));
        bean.setStatus(Integer.parseInt(hex.substring(40, 42), 16));
        return bean;
    }

    /**
     * Fills the config fields into the given bean and returns it; hex needs at least 22
     * characters.
     */
    public static DeviceBean parseFcToDeviceData(DeviceBean bean, String hex) {
        bean.setInterval(Integer.parseInt(hex.substring(0, 4), 16));
        bean.setDelay(Integer.parseInt(hex.substring(4, 8), 16));
        // The byte cast makes the zone signed: F8 gives -8.
        bean.setTimeZone((byte) Integer.parseInt(hex.substring(8, 10), 16));
        bean.setReadStop(Integer.parseInt(hex.substring(10, 12), 16) == 1);
        bean.setRecodeMode(Integer.parseInt(hex.substring(12, 14), 16) == 1);
        bean.setLowTemp(signed16(hex.substring(14, 18)));
        bean.setHighTemp(signed16(hex.substring(18, 22)));
        return bean;
    }

    public static String parserDeviceToFcData(DeviceBean bean) {
        // Masking keeps only the low bits of negatives: -200 & 0xFFFF is 0xFF38 and -8 & 0xFF is
        // 0xF8, which parseFcToDeviceData reads back as -200 and -8.
        return SimpleTools.intToHex(bean.getInterval() & 0xFFFF, 4)
                + SimpleTools.intToHex(bean.getDelay() & 0xFFFF, 4)
                + SimpleTools.intToHex(bean.getTimeZone() & 0xFF, 2)
                + (bean.isReadStop() ? "01" : "00")
                + (bean.isRecodeMode() ? "01" : "00")
                + SimpleTools.intToHex(bean.getLowTemp() & 0xFFFF, 4)
                + SimpleTools.intToHex(bean.getHighTemp() & 0xFFFF, 4);
    }

    // 4 hex chars as a signed 16-bit value
    private static int signed16(String hex) {
        return (short) Integer.parseInt(hex, 16);
    }
}
