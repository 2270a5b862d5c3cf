/*
 * Robolectric test that writes a one-song Ratings.xml, runs LibraryXmlHandler over it with a
 * default SAX parser and checks the rewritten Ratings.xml.tmp.
 */
package app.library;

import static com.valrezo.iSyncr.SyncFolderFixture.read;
import static com.valrezo.iSyncr.SyncFolderFixture.write;
import static org.junit.Assert.assertTrue;

import com.valrezo.iSyncr.ISyncrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

/**
 * Rewriting Ratings.xml after a WiFi sync keeps the songs it does not update, under their own
 * element name, when read by a parser that is not namespace aware (the engine's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ISyncrApp.class)
public class LibraryXmlHandlerTest {
    @Test
    public void copiesUnmatchedSongsUnderTheirElementName() throws Exception {
        // Uses the Robolectric application's files directory, so both files live in the test's
        // sandbox.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File ratings = write(new File(dir, "Ratings.xml"),
                "<library><song songName=\"One\" artistName=\"Band\" albumName=\"Album\" filename=\"One.mp3\" rating=\"4\"/></library>");
        File out = new File(dir, "Ratings.xml.tmp");

        // An empty item map means no song matches, so the one song must be copied through
        // unchanged.
        LibraryXmlHandler handler = new LibraryXmlHandler(RuntimeEnvironment.getApplication(), out, new HashMap<String, LibraryItem>());
        // SAXParserFactory.newInstance() is not namespace aware by default, which matches the
        // engine's parser.
        SAXParserFactory.newInstance().newSAXParser().parse(ratings, handler);

        String text = read(out);
        // The file text is the assertion message, so a failure shows what was written; isValid
        // must also hold for the test to pass.
        assertTrue(text, handler.isValid() && text.contains("<song songName=\"One\""));
    }
}
