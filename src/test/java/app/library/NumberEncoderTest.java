/*
 * Checks the byte formats that NumberEncoder, PayloadEncoder and ByteReader agree on: numbers
 * written lowest byte first, a string read back after a skipped field, the positions of flags in
 * an encoded song, and the refusal of bad text.
 */
package app.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.CharacterCodingException;

import org.junit.Test;

/**
 * The wire forms both ends share: 8-byte little-endian numbers, length-prefixed UTF-8 and song
 * records.
 */
public class NumberEncoderTest {

    @Test
    public void numbersAreEightBytesLittleEndian() {
        // 0x0102030405060708 comes out as 08 07 … 01, lowest byte first, so byte i holds bits 8i
        // to 8i+7.
        byte[] wire = NumberEncoder.encodeNumber(0x0102030405060708L);
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, wire);
        assertEquals(-1L, (long) NumberEncoder.readLong(NumberEncoder.encodeNumber(-1)));
        assertEquals(300L, new ByteReader(NumberEncoder.encodeNumber(300)).readLong());
    }

    @Test
    public void stringFieldsRoundTripThroughTheRecordReader() throws Exception {
        byte[] a = PayloadEncoder.encodeString("Mötley Crüe");
        byte[] b = PayloadEncoder.encodeBoolean(true);
        // The record is two copies of the string followed by the boolean, so skipField must pass
        // the whole first field, prefix included, for readString to land on the second copy.
        byte[] record = new byte[a.length * 2 + b.length];
        System.arraycopy(a, 0, record, 0, a.length);
        System.arraycopy(a, 0, record, a.length, a.length);
        System.arraycopy(b, 0, record, a.length * 2, b.length);

        ByteReader reader = new ByteReader(record);
        reader.skipField();
        assertEquals("Mötley Crüe", reader.readString());
        assertEquals(true, reader.readBoolean());
    }

    @Test
    public void songRecordSendsEachFlagInItsPlace() {
        LibraryItem song = new LibraryItem(null);
        song.setHostId(1);
        song.fromItunesLp = true;
        byte[] wire = PayloadEncoder.encodeValue(song);
        // ... drm, fromItunesLp, hidden, isDownloaded, then four numbers
        assertEquals(1, wire[wire.length - 4 * 8 - 3]);
        assertEquals(0, wire[wire.length - 4 * 8 - 2]);
    }

    @Test(expected = CharacterCodingException.class)
    public void malformedTextIsRejected() throws Exception {
        // The prefix 2 covers exactly the two bytes after it, so the failure comes from decoding
        // them, not from a short record.
        byte[] length = NumberEncoder.encodeNumber(2);
        byte[] record = new byte[10];
        System.arraycopy(length, 0, record, 0, 8);
        record[8] = (byte) 0xC3;
        record[9] = (byte) 0x28;
        new ByteReader(record).readString();
    }
}
