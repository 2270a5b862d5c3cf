/*
 * ErrorText.describe must include text from an exception's cause, not only from its top-level
 * message.
 */
package app.velvetec;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ErrorTextTest {

    /** A failed copy is told apart by "ENOENT", which sits in the cause. */
    @Test
    public void describeIncludesCauses() {
        // "ENOENT" appears only in the cause's message, so describe has to walk into it.
        IOException ex = new IOException("write failed", new RuntimeException("open failed: ENOENT (No such file or directory)"));
        assertTrue(ErrorText.describe(ex).contains("ENOENT"));
    }
}
