/*
 * Builds a nested object holding an array of playlist objects under "Playlists", serializes it
 * with toString, parses the text back and reads the values. It also checks the results for absent
 * keys and that malformed text throws JsonParseException.
 */
package json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import jsonparser.JsonParseException;

public class JsonObjectWrapperTest {
    @Test
    public void nestedWrappersRoundTripAndBadTextThrows() throws Exception {
        JsonObjectWrapper playlist = new JsonObjectWrapper();
        playlist.put("Name", "Road");
        playlist.put("Type", 2);
        JsonArrayWrapper playlists = new JsonArrayWrapper();
        playlists.put(playlist);
        JsonObjectWrapper saved = new JsonObjectWrapper();
        saved.put("Count", 1);
        saved.put("Playlists", playlists);

        JsonObjectWrapper read = new JsonObjectWrapper(saved.toString());
        assertEquals(1, read.getInt("Count"));
        JsonObjectWrapper first = read.getArray("Playlists").getObject(0);
        assertEquals("Road", first.getString("Name"));
        assertEquals(2, first.getInt("Type"));
        // Reading an absent key never throws.
        assertEquals("", first.getString("Drive"));
        // An absent array key yields an array that can be queried and contains no match.
        assertFalse(read.getJsonArray("Hosts").contains("x"));

        try {
            // Text that begins like an object but isn't valid JSON must fail to construct an array
            // wrapper.
            new JsonArrayWrapper("{not json");
            fail();
        } catch (JsonParseException expected) {
        }
    }
}
