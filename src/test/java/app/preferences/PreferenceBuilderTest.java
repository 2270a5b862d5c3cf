package app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceBuilderTest {
    @Test
    public void settingsBeforeAndAfterBuildReachTheOnePreference() {
        PreferenceBuilder builder = new PreferenceBuilder(RuntimeEnvironment.getApplication(), "esc");
        builder.setTitle("Count skips");
        builder.setMainSwitch(true);
        Preference built = builder.build();
        builder.setSummary("after build");

        assertTrue(built instanceof SwitchPreference);
        assertEquals("esc", built.getKey());
        assertEquals("Count skips", built.getTitle());
        assertEquals("after build", built.getSummary());
        assertSame(built, builder.getPreference());

        Preference plain = new PreferenceBuilder(RuntimeEnvironment.getApplication(), "kso").build();
        new PreferenceBuilder(plain).setChecked(true);
        assertTrue(((CheckBoxPreference) plain).isChecked());
    }
}
