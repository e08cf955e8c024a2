/*
 * Builds and parses the byte frames of an OTA exchange: create and createV1 put an opcode and a
 * one- or two-byte length in front of a payload, and decoder splits a reply into result code,
 * opcode, length and payload, wrapped in an OTAResponse. All methods are static and keep no state.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

public class OTAProtocol {

    /**
     * 编码请求
     *
     * @param opCode  OP
     * @param content content长度范围：[0x00~0xFF]
     * @return 编码后的数据
     */
    public static byte[] create(int opCode, byte[] content) {
        if (content == null) {
            content = new byte[0];
        }
        byte[] bytes = new byte[content.length + 2];
        bytes[0] = (byte) (opCode & 0xFF);
        // Only the low byte of the length is written, so content must stay within 255 bytes. A
        // null or empty content yields just the two bytes opcode, 0.
        bytes[1] = (byte) (content.length & 0xFF);
        System.arraycopy(content, 0, bytes, 2, content.length);
        return bytes;
    }

    /**
     * 编码请求
     *
     * @param opCode  OP
     * @param content content长度范围：[0x0000~0xFFFF]
     * @return 编码后的数据
     */
    public static byte[] createV1(int opCode, byte[] content) {
        if (content == null) {
            content = new byte[0];
        }
        byte[] bytes = new byte[content.length + 3];
        bytes[0] = (byte) (opCode & 0xFF);
        // The length is written big-endian over two bytes: 300 bytes of content gives 0x01 then
        // 0x2C.
        bytes[1] = (byte) ((content.length & 0xFF00) >> 8);
        bytes[2] = (byte) (content.length & 0xFF);
        System.arraycopy(content, 0, bytes, 3, content.length);
        return bytes;
    }

    /**
     * 解析Response
     *
     * @param bytes 需要解析的数据
     * @return OTAResponse
     */
    public static OTAResponse decoder(byte[] bytes) {
        if (bytes.length < 3) {
            return null;
        }
        int resultCode = bytes[0] & 0xFF;
        int opcode = bytes[1] & 0xFF;
        int length = bytes[2] & 0xFF;
        int header = 3;
        // Frames of six bytes or more read a two-byte big-endian length from bytes 2 and 3, so
        // their payload starts at byte 4. Shorter frames use byte 2 alone.
        if (bytes.length >= 6) {
            length = (length << 8) | (bytes[3] & 0xFF);
            header = 4;
        }
        // A declared length larger than the bytes after the header makes decoder return null, as
        // does input under three bytes.
        if (length > bytes.length - header) {
            return null;
        }
        byte[] payload = new byte[0];
        if (length > 0) {
            payload = new byte[length];
            System.arraycopy(bytes, header, payload, 0, length);
        }

        return new OTAResponse(resultCode, opcode, length, payload);
    }
}
