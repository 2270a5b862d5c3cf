/*
 * Queues each setting as a Change while no preference exists and applies it directly once one
 * does. build creates the preference, sets its key, replays the queue in call order and clears it;
 * later calls to build or getPreference return the same instance.
 */
package app.preferences;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an on/off preference for a key: a CheckBoxPreference, or a SwitchPreference when it is
 * the main switch of its screen. Settings made before build() are applied when it creates the
 * preference; later ones go straight to it, so a dependency can be set once the preference is on
 * a screen. The wrapping constructor takes a preference that is already on a screen.
 */
public class PreferenceBuilder {
    private final Context context;
    private final String key;
    private TwoStatePreference preference;
    private boolean mainSwitch;
    /**
     * Settings made before build, kept in call order; empty once the preference exists.
     */
    private final List<Change> pending = new ArrayList<Change>();

    private interface Change {
        void applyTo(TwoStatePreference preference);
    }

    public PreferenceBuilder(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public PreferenceBuilder(Preference preference) {
        this.context = preference.getContext();
        this.key = preference.getKey();
        // The cast throws ClassCastException when the wrapped preference is not an on/off
        // preference.
        this.preference = (TwoStatePreference) preference;
    }

    private void apply(Change change) {
        if (preference != null) {
            change.applyTo(preference);
        } else {
            pending.add(change);
        }
    }

    public void setTitle(CharSequence title) {
        apply(p -> p.setTitle(title));
    }

    public void setSummary(CharSequence summary) {
        apply(p -> p.setSummary(summary));
    }

    public void setDefaultValue(Object value) {
        apply(p -> p.setDefaultValue(value));
    }

    public void setPersistent(boolean persistent) {
        apply(p -> p.setPersistent(persistent));
    }

    public void setEnabled(boolean enabled) {
        apply(p -> p.setEnabled(enabled));
    }

    public void setChecked(boolean checked) {
        apply(p -> p.setChecked(checked));
    }

    /**
     * Needs the preference on a screen that holds the key, as Preference.setDependency does.
     */
    public void setDependency(String dependencyKey) {
        apply(p -> p.setDependency(dependencyKey));
    }

    /**
     * A sub-option is indented under the option it belongs to (icon space, API 26+).
     */
    public void setNested(boolean nested) {
        // Below API 26 the call is dropped, not queued, so older devices show no indent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            apply(p -> p.setIconSpaceReserved(nested));
        }
    }

    /**
     * The main switch of a screen is shown as a switch; it only matters before build().
     */
    public void setMainSwitch(boolean mainSwitch) {
        // Kept as a flag rather than queued, because the class must be chosen before any queued
        // change can be applied.
        this.mainSwitch = mainSwitch;
    }

    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener listener) {
        apply(p -> p.setOnPreferenceChangeListener(listener));
    }

    /**
     * Same as setOnPreferenceChangeListener; a preference keeps one listener, so a later call to
     * any of the three replaces the earlier one.
     */
    public void setChangeListener(Preference.OnPreferenceChangeListener listener) {
        setOnPreferenceChangeListener(listener);
    }

    public void setOnChangeListener(Preference.OnPreferenceChangeListener listener) {
        setOnPreferenceChangeListener(listener);
    }

    public Preference build() {
        if (preference == null) {
            // E.g. setMainSwitch(true) followed by build gives a SwitchPreference; without it the
            // result is a CheckBoxPreference.
            preference = mainSwitch ? new SwitchPreference(context) : new CheckBoxPreference(context);
            // The key is set before the queue is replayed, so changes such as setDefaultValue land
            // on a keyed preference.
            preference.setKey(key);
            for (Change change : pending) {
                change.applyTo(preference);
            }
            pending.clear();
        }
        return preference;
    }

    public Preference getPreference() {
        return build();
    }
}
