/*
 * Sorted map whose keys compare without regard to letter case, so "Apple" and "apple" count as the
 * same key.
 */
package app.velvetec;

import java.io.Serializable;
import java.util.Comparator;
import java.util.TreeMap;

public class CaseInsensitiveTreeMap<E> extends TreeMap<String, E> {
    public CaseInsensitiveTreeMap() {
        super(new CaseInsensitiveComparator());
    }

    // Comparator that treats key strings as case-insensitive
    private static class CaseInsensitiveComparator implements Comparator<String>, Serializable {
        /**
         * Null keys sort after every non-null key, and two nulls compare equal. Lowercasing uses
         * the default locale.
         */
        @Override
        public int compare(String lhs, String rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else {
                return lhs.toLowerCase().compareTo(rhs.toLowerCase());
            }
        }
    }
}
