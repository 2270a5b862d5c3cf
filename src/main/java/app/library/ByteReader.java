/*
 * Reads one host record field by field from a little-endian ByteBuffer whose position is the only
 * state, so callers must read or skip fields in exactly the order the record was written.
 */
package app.library;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Cursor over one record from the host. Fields are read in order: numbers are 8 bytes
 * little-endian, flags 1 byte (non-zero is true), strings an 8-byte byte length then UTF-8 text.
 * Reading past the end throws BufferUnderflowException.
 */
public class ByteReader {
    /**
     * Its position moves forward with every read or skip and is the only cursor.
     */
    private final ByteBuffer buffer;

    public ByteReader(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public long readLong() {
        return buffer.getLong();
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    /** Skips one 8-byte number. */
    public void skipHeader() {
        buffer.position(buffer.position() + NumberEncoder.NUMBER_SIZE);
    }

    /** Skips one length-prefixed string. */
    public void skipField() {
        int length = (int) buffer.getLong();
        buffer.position(buffer.position() + length);
    }

    /** Decodes strictly: bytes that are not UTF-8 throw CharacterCodingException. */
    public String readString() throws CharacterCodingException {
        int length = (int) buffer.getLong();
        // The slice starts at the cursor, and the limit cuts it to this string's bytes, e.g. a
        // length of 5 decodes only the next 5 bytes.
        ByteBuffer text = buffer.slice();
        text.limit(length);
        // The cursor is moved past the text by hand, because decoding the slice does not move the
        // outer buffer.
        buffer.position(buffer.position() + length);
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(text).toString();
    }
}
