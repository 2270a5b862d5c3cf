package app.velvetec;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrezo.tools.ResourceStrings;

import java.util.HashMap;

/**
 * The app's settings store: a SharedPreferences file ("settings" for the default store, or a
 * named one), one instance per file. The settings screens edit the framework's default
 * preferences; they seed those from this store before building their widgets and mirror every
 * change back into it, and the rest of the app reads this store. Writes are applied at once in
 * memory and saved to disk in the background.
 */
public class PreferenceStore {

    private static final String DEFAULT_NAME = "settings";
    private static final HashMap<String, PreferenceStore> stores = new HashMap<>();

    private final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The default store of the application context held by ResourceStrings. */
    public static PreferenceStore getInstance() {
        return getInstance(ResourceStrings.context, DEFAULT_NAME);
    }

    public static PreferenceStore get() {
        return getInstance();
    }

    public static PreferenceStore getInstance(Context context) {
        return getInstance(context, DEFAULT_NAME);
    }

    public static PreferenceStore getDefault(Context context) {
        return getInstance(context, DEFAULT_NAME);
    }

    public static PreferenceStore getInstance(Context context, String name) {
        synchronized (stores) {
            PreferenceStore store = stores.get(name);
            if (store == null) {
                store = new PreferenceStore(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
                stores.put(name, store);
            }
            return store;
        }
    }

    public static PreferenceStore getNamed(Context context, String name) {
        return getInstance(context, name);
    }

    /** Opens the named store early, so its file is read before the first lookup needs it. */
    public static PreferenceStore load(Context context, String name) {
        return getInstance(context, name);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setString(String key, String value) {
        putString(key, value);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Seeds a screen's editor: editor gets the value the store holds for key, or defValue when
     * the store has none. The type of defValue (Boolean, Integer, Long, String) picks the type.
     */
    public static void putDefault(SharedPreferences.Editor editor, PreferenceStore store, String key, Object defValue) {
        if (defValue instanceof Boolean) {
            editor.putBoolean(key, store.getBoolean(key, (Boolean) defValue));
        } else if (defValue instanceof Integer) {
            editor.putInt(key, store.getInt(key, (Integer) defValue));
        } else if (defValue instanceof Long) {
            editor.putLong(key, store.getLong(key, (Long) defValue));
        } else {
            editor.putString(key, store.getString(key, defValue == null ? null : defValue.toString()));
        }
    }

    public static void putBoolean(SharedPreferences.Editor editor, PreferenceStore store, String key, boolean defValue) {
        putDefault(editor, store, key, defValue);
    }

    public static void putValue(SharedPreferences.Editor editor, PreferenceStore store, String key, Object defValue) {
        putDefault(editor, store, key, defValue);
    }

    public static void putSetting(SharedPreferences.Editor editor, PreferenceStore store, String key, Object defValue) {
        putDefault(editor, store, key, defValue);
    }

    public static void setDefault(SharedPreferences.Editor editor, PreferenceStore store, String key, Object defValue) {
        putDefault(editor, store, key, defValue);
    }

    /**
     * Mirrors a changed screen value into the default store, typed by the value (Boolean,
     * Integer, Long; anything else is stored as its text, null removes the key).
     */
    public static void recordValue(String key, Object value) {
        PreferenceStore store = getInstance();
        if (value instanceof Boolean) {
            store.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            store.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            store.putLong(key, (Long) value);
        } else {
            store.putString(key, value == null ? null : value.toString());
        }
    }

    public static void persist(String key, Object value) {
        recordValue(key, value);
    }

    public static void setValue(String key, Object value) {
        recordValue(key, value);
    }

    public static void saveSetting(String key, Object value) {
        recordValue(key, value);
    }

    public static void putValue(String key, Object value) {
        recordValue(key, value);
    }

    public static void cacheInt(String key, int value) {
        recordValue(key, value);
    }
}
