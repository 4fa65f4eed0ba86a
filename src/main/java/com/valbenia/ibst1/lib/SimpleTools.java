package com.valbenia.ibst1.lib;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hex, text, padding and time helpers for the Bluetooth protocol and the screens. Hex produced
 * here is upper case ("0A00", "CDAB").
 */
public class SimpleTools {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Left-pads with '0' to n characters; longer text is unchanged.
     */
    public static String add_zore(String str, int n) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < n) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Right-pads with '0' to n characters.
     */
    public static String add_zore_after(String str, int n) {
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < n) {
            sb.append('0');
        }
        return sb.toString();
    }

    /**
     * Bytes as upper-case hex, two characters each.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because bytes are signed: 0xAB is -85, and -85 >> 4 is -6; -6 &
            // 0x0F is 10, giving "A".
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Hex text (either case) to bytes; a trailing odd character is ignored.
     */
    public static byte[] hexStringToBytes(String hex) {
        // Integer division: 5 characters give 2 bytes, which is how a trailing odd character is
        // dropped.
        int len = hex.length() / 2;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            // For example, "cd" gives hi 12 and lo 13, so the byte is 0xCD (-51 as a Java byte).
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * A value as upper-case hex, left-padded with '0' to the given digits.
     */
    public static String intToHex(int value, int digits) {
        // digits is a minimum, since padding never shortens. intToHex(10, 4) gives "000A", and a
        // negative value gives eight two's-complement digits, e.g. -1 gives "FFFFFFFF".
        return add_zore(Integer.toHexString(value).toUpperCase(Locale.ENGLISH), digits);
    }

    /**
     * ASCII text to hex.
     */
    public static String strToHex(String str) {
        return bytesToHex(str.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Hex to ASCII text.
     */
    public static String hexToStr(String hex) {
        return new String(hexStringToBytes(hex), StandardCharsets.US_ASCII);
    }

    /**
     * Text to the hex of its UTF-8 bytes.
     */
    public static String encode(String str) {
        return bytesToHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Hex of UTF-8 bytes back to text, "" for null or empty; "00" padding becomes NUL characters.
     */
    public static String decode(String hex) {
        if (hex == null || hex.isEmpty()) {
            return "";
        }
        return new String(hexStringToBytes(hex), StandardCharsets.UTF_8);
    }

    /**
     * "yyyyMMddHHmmss" in the phone's time zone to milliseconds; text that does not parse gives 0.
     */
    public static long dateToStamp(String time) {
        // Built per call because SimpleDateFormat is not thread-safe. It is lenient by default, so
        // out-of-range fields roll over rather than fail.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        try {
            Date date = sdf.parse(time);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The phone's current offset from GMT in whole hours.
     */
    public static int getTimeZone() {
        // Uses the offset at this moment, so daylight saving is included. Division truncates
        // toward zero: +5:30 (19800000 ms) gives 5, and -3:30 gives -3.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    }

    /**
     * Now in GMT+zone as "yyyy:MM:dd:HH:mm:ss".
     */
    public static String getTimeZoneTime(int zone) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.ENGLISH);
        // A negative zone already prints its minus sign ("GMT-3"); zone 0 gives "GMT+0".
        sdf.setTimeZone(TimeZone.getTimeZone(zone >= 0 ? "GMT+" + zone : "GMT" + zone));
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The unit sign: "\u2109" (℉) for "F", otherwise "\u2103" (℃).
     */
    public static String getTemperatureUnitString(String unit) {
        if ("F".equals(unit)) {
            return "\u2109";
        }
        return "\u2103";
    }

    /**
     * The number of days of the month that holds this time (phone's time zone).
     */
    public static int getMonthLastDay(long millis) {
        // Uses the default zone and locale; any time in February 2024 gives 29.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
