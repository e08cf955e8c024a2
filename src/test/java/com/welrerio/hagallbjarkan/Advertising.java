package com.welrerio.hagallbjarkan;

import java.io.ByteArrayOutputStream;

/** Builds advertising bytes in the LED device's layouts for the tests. */
public final class Advertising {

    static final String MAC = "A1:B2:C3:D4:E5:F6";

    static byte[] record(int type, byte[] value) {
        byte[] record = new byte[value.length + 2];
        record[0] = (byte) (value.length + 1);
        record[1] = (byte) type;
        System.arraycopy(value, 0, record, 2, value.length);
        return record;
    }

    /** A head of the given length: sta 1, the 0x5A mark, bleVersion, the MAC, product 0x012A, firmware 0x15, LED 3, flags 0xA6 0xE5, then 16, 17, ... */
    static byte[] head(int length, int bleVersion) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        byte[] fixed = {1, 0x5A, 0x03, (byte) bleVersion, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5,
                (byte) 0xF6, 0x01, 0x2A, 0x15, 3, (byte) 0xA6, (byte) 0xE5};
        System.arraycopy(fixed, 0, data, 0, Math.min(length, fixed.length));
        return data;
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A name record and a lone 0xff record of 29 bytes. */
    static byte[] manufacturerOnly(int bleVersion) {
        return manufacturerOnly(MAC, bleVersion);
    }

    /** The same for a device advertising the given MAC. */
    public static byte[] manufacturerOnly(String mac, int bleVersion) {
        byte[] data = head(29, bleVersion);
        String[] parts = mac.split(":");
        for (int i = 0; i < parts.length; i++) {
            data[4 + i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return join(record(0x09, "LED".getBytes()), record(0xff, data));
    }

    /** A 0x16 record of 29 bytes, a 0xff record of 29 bytes ending in icon flag 0xFE, and a name. */
    static byte[] serviceAndManufacturer(int bleVersion) {
        byte[] state = head(29, bleVersion);
        state[28] = (byte) 0xFE;
        return join(record(0x16, head(29, bleVersion)), record(0xff, state), record(0x09, "LED".getBytes()));
    }

    private Advertising() {
    }
}
