/*
 * The CRC of an OTA image: CRC-16/CCITT (polynomial 0x1021, most significant bit first) from the
 * given initial value.
 */
package com.welrerio.hagallbjarkan.utils;

public class CrcUtils {

    public static int generateCRC(byte[] bytes, int initial) {
        int crc = initial & 0xffff;
        for (byte b : bytes) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
            }
        }
        return crc;
    }
}
