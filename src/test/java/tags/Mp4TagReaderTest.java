/*
 * Writes a minimal M4A file byte by byte: ftyp, then moov/udta/meta/ilst with five tag items, then
 * mdat. It checks that Mp4TagReader.readTags returns exactly those five tags: the UTF-8 title,
 * artist and album, the track number from trkn and the genre name from gnre.
 */
package tags;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Mp4TagReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An atom: 4-byte size, 4-byte type, payload. */
    private static byte[] atom(String type, byte[]... parts) throws Exception {
        // The size field counts the 8-byte header plus the payload, so an empty atom is 8 bytes;
        // for example, atom("data", new byte[8], value) with a 5-byte value is 8 + 8 + 5 = 21
        // bytes.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts)
            body.write(p);
        return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size())
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body.toByteArray()).array();
    }

    /** An ilst item holding one 'data' atom (type, flags, reserved, value). */
    private static byte[] item(String type, byte[] value) throws Exception {
        // The eight zero bytes fill the data atom's type, flags and reserved fields ahead of the
        // value.
        return atom(type, atom("data", new byte[8], value));
    }

    @Test
    public void readsTextTrackAndGnreTagsOfAnM4a() throws Exception {
        byte[] ilst = atom("ilst",
                item("\u00a9nam", "Title \u00e9".getBytes(StandardCharsets.UTF_8)),
                item("\u00a9ART", "Artist".getBytes(StandardCharsets.UTF_8)),
                item("\u00a9alb", "Album".getBytes(StandardCharsets.UTF_8)),
                item("trkn", new byte[]{0, 0, 0, 3, 0, 12, 0, 0}),
                // 'gnre' holds the ID3v1 genre number plus one: 18 is ID3v1 17, "Rock"
                item("gnre", new byte[]{0, 18}));
        // meta is a full atom, so its payload starts with 4 bytes of version and flags; the
        // zero-filled hdlr ahead of ilst has a 25-byte payload.
        byte[] meta = atom("meta", new byte[4], atom("hdlr", new byte[25]), ilst);
        File f = tmp.newFile("song.m4a");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // ftyp carries the brand and a 4-byte minor version, and mdat holds placeholder media
            // bytes after moov.
            out.write(atom("ftyp", "M4A ".getBytes(StandardCharsets.ISO_8859_1), new byte[4]));
            out.write(atom("moov", atom("udta", meta)));
            out.write(atom("mdat", new byte[64]));
        }

        Map<TagField, Object> tags = Mp4TagReader.readTags(f.getAbsolutePath());

        assertEquals("Title \u00e9", tags.get(TagField.Title));
        assertEquals("Artist", tags.get(TagField.Artist));
        assertEquals("Album", tags.get(TagField.Album));
        // trkn holds 3 and 12 in its second and third 16-bit words, and the reader is expected to
        // return 12 * 1000 + 3.
        assertEquals(12003, tags.get(TagField.Track));
        assertEquals("Rock", tags.get(TagField.Genre));
        // A size of 5 also shows that no other field is read from the file.
        assertEquals(5, tags.size());
    }
}
