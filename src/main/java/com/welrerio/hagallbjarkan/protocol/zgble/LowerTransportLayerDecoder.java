/*
 * Joins the fragments of LowerTransportLayerEncoder back into a frame. A fragment out of order
 * drops what was gathered; a fragment with index 0 starts a new frame.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.io.ByteArrayOutputStream;

public class LowerTransportLayerDecoder {

    private final ByteArrayOutputStream gathered = new ByteArrayOutputStream();
    private int next = 0;

    /** Returns the whole frame once its last fragment arrives, else null. */
    public synchronized byte[] append(byte[] fragment) {
        if (fragment == null || fragment.length < LowerTransportLayerEncoder.HEADER) {
            return null;
        }
        int index = fragment[0] & 0xff;
        int count = fragment[1] & 0xff;
        if (index == 0) {
            gathered.reset();
            next = 0;
        }
        if (index != next || index >= count) {
            gathered.reset();
            next = 0;
            return null;
        }
        gathered.write(fragment, LowerTransportLayerEncoder.HEADER, fragment.length - LowerTransportLayerEncoder.HEADER);
        next++;
        if (next < count) {
            return null;
        }
        byte[] frame = gathered.toByteArray();
        gathered.reset();
        next = 0;
        return frame;
    }
}
