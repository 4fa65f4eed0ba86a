package com.valbenia.ibst1.lib;

/**
 * CRC-16/MODBUS (poly 0x8005 reflected as 0xA001, init 0xFFFF, no final xor; "123456789" gives
 * 0x4B37). The caller appends it to serial and clock writes low byte first.
 */
public class CRC16 {

    public static int calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking stops a negative byte from setting the upper bits.
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    // Right shift with the reflected polynomial takes each byte low bit first.
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
