/*
 * Wraps one ListPreference created up front with its key; each setter passes straight through to
 * it, and build returns that same instance, so calls made after build still change it.
 */
package app.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Builds a ListPreference for a key: labels (entries) and the values stored for them.
 */
public class ListPreferenceBuilder {
    private final ListPreference preference;

    public ListPreferenceBuilder(Context context, String key) {
        preference = new ListPreference(context);
        preference.setKey(key);
    }

    public void setEntries(CharSequence[] entries) {
        preference.setEntries(entries);
    }

    /**
     * Entries and values pair by index; a ListPreference stores the value at the chosen entry's
     * position, so both arrays need the same length.
     */
    public void setEntryValues(CharSequence[] values) {
        preference.setEntryValues(values);
    }

    public void setTitle(CharSequence title) {
        preference.setTitle(title);
    }

    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }

    public void setDialogTitle(CharSequence title) {
        preference.setDialogTitle(title);
    }

    public void setOnClickListener(Preference.OnPreferenceClickListener listener) {
        preference.setOnPreferenceClickListener(listener);
    }

    public ListPreference build() {
        return preference;
    }
}
