package app.velvetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

    /** Playlist files are found again by name, so the cleaning must be stable when repeated. */
    @Test
    public void fileNamesLoseReservedCharactersAndStayStable() {
        String once = StringUtils.sanitizeName(" AC/DC: Best? <Live>\t");
        assertEquals("ACDC Best Live", once);
        assertEquals(once, StringUtils.sanitizeName(once));
    }

    /** Names written to the library XML keep only characters XML 1.0 allows. */
    @Test
    public void xmlTextDropsOnlyCharactersXmlCannotHold() {
        assertEquals("a\tb\nc\u00e9\uD83C\uDFB5", StringUtils.sanitize("a\u0000\tb\nc\u0007\u00e9\uFFFE\uD83C\uDFB5\uD800"));
    }

    @Test
    public void similarityAndPathParts() {
        assertEquals(1.0, StringUtils.similarity("abc", "abc"), 0.0);
        assertTrue(StringUtils.similarity("the beatles", "the beatls") > 0.75);
        assertTrue(StringUtils.similarity("the beatles", "abba") < 0.75);
        assertArrayEquals(new String[]{"a", "b", "c.mp3"}, StringUtils.splitPath("/a//b/c.mp3"));
    }
}
