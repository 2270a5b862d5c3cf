/*
 * Checks that numeric resource ID constants resolve in the app's linked resources to the expected
 * type. Each lookup, load or inflate throws if an ID is missing or has the wrong type.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinsTest {

    @Test
    public void idsWrittenAsNumbersResolveInTheLinkedResources() {
        Context context = RuntimeEnvironment.getApplication();
        // getResourceTypeName throws for an unknown ID and otherwise names its type, which must be
        // string here and color on the next line.
        assertEquals("string", context.getResources().getResourceTypeName(StringResIds.stringResZ4));
        assertEquals("color", context.getResources().getResourceTypeName(StringIds.stringIdD));
        // loadAnimation needs themeId to be an animation resource, and inflate needs a layout.
        assertNotNull(AnimationUtils.loadAnimation(context, ResIds.themeId));
        assertNotNull(LayoutInflater.from(context).inflate(LayoutIds.layoutHistoryItem, null));
        assertNotNull(context.getResources().openRawResource(ThemeIds.themeResId));
    }
}
