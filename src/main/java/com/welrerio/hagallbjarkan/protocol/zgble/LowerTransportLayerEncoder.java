/*
 * Splits a command frame into fragments of at most mtu bytes, each led by its index and the
 * number of fragments.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.util.ArrayList;
import java.util.List;

public class LowerTransportLayerEncoder {

    static final int HEADER = 2;

    public static List<byte[]> generator(byte[] upper, int mtu) {
        int chunk = mtu - HEADER;
        int count = Math.max(1, (upper.length + chunk - 1) / chunk);
        List<byte[]> fragments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int length = Math.min(chunk, upper.length - i * chunk);
            byte[] fragment = new byte[HEADER + length];
            fragment[0] = (byte) i;
            fragment[1] = (byte) count;
            System.arraycopy(upper, i * chunk, fragment, HEADER, length);
            fragments.add(fragment);
        }
        return fragments;
    }
}
