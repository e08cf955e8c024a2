/*
 * The command frame: a flags byte (bit 0 encryption, bit 1 a reply from the device), the sequence
 * byte, the command byte, the payload length in two bytes big-endian, then the payload. The
 * encryption flag travels as a flag only: the payload is never ciphered here.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

public class UpperTransportLayer {

    private static final int HEADER = 5;

    private final boolean encryption;
    private final byte sequence;
    private final byte command;
    private final byte[] payload;

    private UpperTransportLayer(boolean encryption, byte sequence, byte command, byte[] payload) {
        this.encryption = encryption;
        this.sequence = sequence;
        this.command = command;
        this.payload = payload;
    }

    public static byte[] createUpper(boolean isEncryption, boolean isReply, byte sequence, byte command, byte[] payload) {
        if (payload == null) {
            payload = new byte[0];
        }
        byte[] bytes = new byte[HEADER + payload.length];
        bytes[0] = (byte) ((isEncryption ? 1 : 0) | (isReply ? 2 : 0));
        bytes[1] = sequence;
        bytes[2] = command;
        bytes[3] = (byte) (payload.length >> 8);
        bytes[4] = (byte) payload.length;
        System.arraycopy(payload, 0, bytes, HEADER, payload.length);
        return bytes;
    }

    /** Reads a whole frame; null when it is short or its length does not match. */
    public static UpperTransportLayer parse(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER) {
            return null;
        }
        int length = (bytes[3] & 0xff) << 8 | (bytes[4] & 0xff);
        if (length != bytes.length - HEADER) {
            return null;
        }
        byte[] payload = new byte[length];
        System.arraycopy(bytes, HEADER, payload, 0, length);
        return new UpperTransportLayer((bytes[0] & 1) != 0, bytes[1], bytes[2], payload);
    }

    public boolean isEncryption() {
        return encryption;
    }

    public byte getSequence() {
        return sequence;
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getPayload() {
        return payload;
    }
}
