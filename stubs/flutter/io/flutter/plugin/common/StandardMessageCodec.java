/*
 * Stand-in for Flutter's StandardMessageCodec. It carries the same kinds of values (null,
 * booleans, Integer, Long, Float and Double as double, String, byte[], List) with a type byte
 * before each, in a plain layout of its own: big-endian numbers and 4-byte sizes. Subclasses add
 * their own types by overriding writeValue and readValueOfType, as pigeon's codecs do.
 */
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StandardMessageCodec implements MessageCodec<Object> {
    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 6;
    private static final byte STRING = 7;
    private static final byte BYTE_ARRAY = 8;
    private static final byte LIST = 12;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        return ByteBuffer.wrap(stream.toByteArray());
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        // Bytes left after the value are not checked here, whereas Flutter rejects them as
        // corrupted.
        return message == null ? null : readValue(message.duplicate());
    }

    private static void writeInt(ByteArrayOutputStream stream, int value) {
        stream.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
    }

    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            stream.write(INT);
            writeInt(stream, (Integer) value);
        } else if (value instanceof Long) {
            stream.write(LONG);
            stream.writeBytes(ByteBuffer.allocate(8).putLong((Long) value).array());
        } else if (value instanceof Float || value instanceof Double) {
            stream.write(DOUBLE);
            stream.writeBytes(ByteBuffer.allocate(8).putDouble(((Number) value).doubleValue()).array());
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            stream.write(STRING);
            writeInt(stream, bytes.length);
            stream.writeBytes(bytes);
        } else if (value instanceof byte[]) {
            stream.write(BYTE_ARRAY);
            writeInt(stream, ((byte[]) value).length);
            stream.writeBytes((byte[]) value);
        } else if (value instanceof List) {
            stream.write(LIST);
            writeInt(stream, ((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(stream, item);
            }
        } else {
            // Short, Byte, Map and typed arrays, which Flutter's codec accepts, reach this
            // exception here.
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    protected final Object readValue(ByteBuffer buffer) {
        return readValueOfType(buffer.get(), buffer);
    }

    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING:
                return new String((byte[]) readValueOfType(BYTE_ARRAY, buffer), StandardCharsets.UTF_8);
            case BYTE_ARRAY: {
                byte[] bytes = new byte[buffer.getInt()];
                buffer.get(bytes);
                return bytes;
            }
            case LIST: {
                int size = buffer.getInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            default:
                throw new IllegalArgumentException("Message corrupted, type " + type);
        }
    }
}
