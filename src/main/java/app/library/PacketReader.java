/*
 * Decodes length bytes from offset as UTF-8; malformed bytes are replaced rather than rejected,
 * unlike ByteReader.readString.
 */
package app.library;

import java.nio.charset.StandardCharsets;

/**
 * Text of a discovery datagram: the whole payload is UTF-8 with no length prefix or terminator.
 */
public class PacketReader {
    public static String readString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }
}
