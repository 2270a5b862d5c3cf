/*
 * Encoders and decoders come in pairs: encodeNumber writes the same 8-byte little-endian form that
 * readLongAt reads back, e.g. 1 becomes 01 followed by seven 00 bytes; encodeText and readString
 * convert UTF-8 and carry no length.
 */
package app.library;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Wire forms of numbers and text. A number is always 8 bytes, little-endian two's complement; text
 * is UTF-8 with no terminator (its length travels separately, see PayloadEncoder.encodeString).
 */
public class NumberEncoder {
    public static final int NUMBER_SIZE = 8;

    public static byte[] encodeNumber(long value) {
        return ByteBuffer.allocate(NUMBER_SIZE).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    public static byte[] encodeText(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fewer than 8 bytes from offset make the wrap or the read throw; the window is limited to
     * exactly NUMBER_SIZE bytes.
     */
    public static Long readLongAt(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, NUMBER_SIZE).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static Long readLong(byte[] data) {
        return readLongAt(data, 0);
    }

    public static String readString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
