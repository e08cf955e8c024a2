/*
 * Checks ZGBLE framing: an upper-layer frame is split into MTU-sized lower fragments, the decoder
 * joins them back, and parsing returns the same header fields and payload; it also checks how OTA
 * replies with one- or two-byte lengths are decoded.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class TransportLayerTest {

    @Test
    public void framesSplitAtTheMtuJoinAgain() {
        byte[] payload = new byte[600];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) i;
        }
        byte[] upper = UpperTransportLayer.createUpper(true, false, (byte) 9, (byte) 0x31, payload);
        List<byte[]> fragments = LowerTransportLayerEncoder.generator(upper, 250);
        assertEquals(3, fragments.size());
        assertEquals(250, fragments.get(0).length);
        // The arithmetic treats the upper frame as 605 bytes and reserves two bytes of each
        // 250-byte fragment as header: 605 - 2 × 248 = 109 payload bytes remain, plus 2 header
        // bytes gives 111.
        assertEquals(605 - 2 * 248 + 2, fragments.get(2).length);

        LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        // append returns null until a frame is complete, and fragments fed out of order do not
        // complete one.
        assertNull(decoder.append(fragments.get(0)));
        assertNull(decoder.append(fragments.get(2)));
        assertNull(decoder.append(fragments.get(1)));
        byte[] joined = null;
        // After the disordered run, a full in-order run still yields the joined frame on its last
        // fragment.
        for (byte[] fragment : fragments) {
            joined = decoder.append(fragment);
        }
        UpperTransportLayer frame = UpperTransportLayer.parse(joined);
        assertTrue(frame.isEncryption());
        assertEquals(9, frame.getSequence());
        assertEquals(0x31, frame.getCommand());
        assertArrayEquals(payload, frame.getPayload());
        // A malformed header makes parse return null instead of throwing.
        assertNull(UpperTransportLayer.parse(new byte[]{0, 1, 2, 0, 5, 1}));
    }

    @Test
    public void otaRepliesCarryOneOrTwoLengthBytes() {
        // The reply {0, 2, 2, 0, 5} gives a two-byte payload {0, 5}.
        assertArrayEquals(new byte[]{0, 5}, OTAProtocol.decoder(new byte[]{0, 2, 2, 0, 5}).getPayload());
        // Here the length is carried in two bytes, 0 and 2, so the value is 2 and the payload is
        // {1, 7}.
        OTAResponse longReply = OTAProtocol.decoder(new byte[]{0, 2, 0, 2, 1, 7});
        assertEquals(2, longReply.getLength());
        assertArrayEquals(new byte[]{1, 7}, longReply.getPayload());
        // A declared length of 3 with only two bytes left gives null.
        assertNull(OTAProtocol.decoder(new byte[]{0, 2, 0, 3, 1, 7}));
    }
}
