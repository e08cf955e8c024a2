/*
 * Hex text of bytes, for logs and for the MAC that a device advertises.
 */
package com.welrerio.hagallbjarkan.utils;

public class ConvertUtil {

    /** The first length bytes as upper-case hex pairs joined by ':', e.g. "A1:B2:C3:D4:E5:F6". */
    public static String byte2HexStr(byte[] bytes, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format("%02X", bytes[i] & 0xff));
        }
        return builder.toString();
    }
}
