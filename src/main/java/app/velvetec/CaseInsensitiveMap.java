/*
 * Maps string keys so that lookups ignore letter case. The inherited map holds each key lowercased
 * with Locale.US, and exactKeyMap holds the key as given. Reads try the exact spelling first and
 * fall back to the lowercased one, and writes, clear and remove update both maps. Null keys are
 * ignored: put stores nothing and returns null. For example, put("Foo", 1) stores "Foo" in
 * exactKeyMap and "foo" in the base map, so get("FOO") misses the exact map and finds 1 under
 * "foo".
 */
package app.velvetec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CaseInsensitiveMap<E> extends HashMap<String, E> {
    /**
     * Holds the same values keyed by their original spelling, and must change together with the
     * base map.
     */
    private final HashMap<String, E> exactKeyMap;

    public CaseInsensitiveMap() {
        super();
        exactKeyMap = new HashMap<>(100);
    }

    public CaseInsensitiveMap(int maxSize) {
        super(maxSize);
        exactKeyMap = new HashMap<>(maxSize);
    }

    public CaseInsensitiveMap(CaseInsensitiveMap<E> caseInsensitiveMap) {
        super(caseInsensitiveMap);
        this.exactKeyMap = new HashMap<>(caseInsensitiveMap.exactKeyMap);
    }

    @Override
    public void clear() {
        this.exactKeyMap.clear();
        super.clear();
    }

    public boolean containsCaseInsensitive(String key) {
        boolean containsKey;
        if (key != null) {
            containsKey = this.exactKeyMap.containsKey(key);
            if (!containsKey) {
                return super.containsKey(key.toLowerCase(Locale.US));
            }
        } else {
            containsKey = false;
        }
        return containsKey;
    }

    @Override
    public boolean containsKey(Object obj) {
        if (!(obj instanceof String)) {
            return false;
        }
        return containsCaseInsensitive((String) obj);
    }

    public E getValue(String str) {
        if (str != null) {
            E e = this.exactKeyMap.get(str);
            // A null from the exact map may also mean a stored null value; in either case the
            // lowercased key decides the result.
            return (e == null) ? super.get(str.toLowerCase(Locale.US)) : e;
        }
        return null;
    }

    @Override
    public E put(String str, E value) {
        if (str != null) {
            this.exactKeyMap.put(str, value);
            return super.put(str.toLowerCase(Locale.US), value);
        }
        return null;
    }

    public E removeValue(String str) {
        if (str != null) {
            // The exact-case entry may be stored under another casing of the same key.
            String lower = str.toLowerCase(Locale.US);
            for (Iterator<String> keys = this.exactKeyMap.keySet().iterator(); keys.hasNext(); ) {
                if (keys.next().toLowerCase(Locale.US).equals(lower))
                    keys.remove();
            }
            return super.remove(lower);
        }
        return null;
    }

    @Override
    public E get(Object key) {
        return key instanceof String ? getValue((String) key) : null;
    }

    @Override
    public E remove(Object key) {
        return key instanceof String ? removeValue((String) key) : null;
    }
}
