/*
 * Lets a reader skip a leading byte-order mark before reading the playlist text.
 */
package velvetec;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A stream over playlist text that may start with a UTF-8 byte-order mark (EF BB BF). skipBom()
 * drops the mark when it is there and leaves the stream unchanged when it is not.
 */
public class BomInputStream extends PushbackInputStream {

    public BomInputStream(InputStream in) {
        // A pushback buffer of 3 bytes, exactly the most that skipBom may need to unread.
        super(in, 3);
    }

    public void skipBom() throws IOException {
        byte[] head = new byte[3];
        int n = 0;
        // read may return fewer bytes than asked for, so it loops until it has 3 bytes or reaches
        // the end of the stream.
        while (n < 3) {
            int r = read(head, n, 3 - n);
            if (r < 0)
                break;
            n += r;
        }
        boolean bom = n == 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF;
        // Example: a stream holding "ab" gives n = 2 and no mark, so both bytes are pushed back;
        // only a full three-byte match is dropped.
        if (!bom && n > 0)
            unread(head, 0, n);
    }
}
