package velvetec;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class BomInputStreamTest {

    private static byte[] readAfterSkip(byte[] in) throws IOException {
        BomInputStream bis = new BomInputStream(new ByteArrayInputStream(in));
        bis.skipBom();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = bis.read()) >= 0; )
            out.write(b);
        return out.toByteArray();
    }

    /** A UTF-8 byte-order mark is dropped; any other start, even a short one, is kept. */
    @Test
    public void skipsOnlyTheMark() throws IOException {
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, '/', 'a'};
        assertArrayEquals(new byte[] {'/', 'a'}, readAfterSkip(bom));
        assertArrayEquals(new byte[] {'/', 'a', '.', 'm'}, readAfterSkip(new byte[] {'/', 'a', '.', 'm'}));
        assertArrayEquals(new byte[] {(byte) 0xEF, 'x'}, readAfterSkip(new byte[] {(byte) 0xEF, 'x'}));
    }
}
