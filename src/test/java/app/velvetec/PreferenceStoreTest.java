/*
 * Seeds a settings editor from a PreferenceStore. putValue writes the stored value when one exists
 * and otherwise the given default. setDefault covers keys the store does not hold.
 */
package app.velvetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    /** A settings screen shows what the store holds, or the default where it holds nothing. */
    @Test
    public void seedingTakesStoredValueElseDefault() {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceStore store = PreferenceStore.getInstance(ctx, "seedtest");
        store.putBoolean("esc", false);
        store.putInt("playcountsense2", 40);
        SharedPreferences screen = ctx.getSharedPreferences("screen", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = screen.edit();

        // The store holds false, so false is written and the default true is ignored.
        PreferenceStore.putValue(ed, store, "esc", true);
        // The stored 40 wins over the default 75.
        PreferenceStore.putValue(ed, store, "playcountsense2", 75);
        // The store has no syncrFolderName3, so "syncr" is written.
        PreferenceStore.setDefault(ed, store, "syncrFolderName3", "syncr");
        // apply is needed before the read below, or the edits would stay in the editor.
        ed.apply();

        assertFalse(screen.getBoolean("esc", true));
        assertEquals(40, screen.getInt("playcountsense2", 0));
        assertEquals("syncr", screen.getString("syncrFolderName3", null));
    }
}
