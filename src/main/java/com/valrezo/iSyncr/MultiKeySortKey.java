/*
 * Orders records by a list of key values compared pairwise in list order, where each position has
 * its own ascending or descending flag. The first pair that differs decides the result. If every
 * pair ties, a name breaks the tie. A null value ranks after a non-null one before the flag is
 * applied.
 */
package com.valrezo.iSyncr;

import java.util.Iterator;
import java.util.List;

public class MultiKeySortKey implements Comparable<Object> {

    public MultiKeySortKey(String s, List<Comparable> list, List<Boolean> list1) {
        tieBreakName = s;
        values = list;
        ascendingFlags = list1;
    }

    public int compareTo(Object objk1) {

        MultiKeySortKey k1 = (MultiKeySortKey) objk1;

        // Casting null succeeds, so a null other key reaches this check and ranks after this one.
        if (k1 == null)
            return -1;
        int i = 0;
        int j = 0;
        Iterator iterator = values.iterator();
        do {
            if (!iterator.hasNext())
                break;
            Comparable comparable = (Comparable) iterator.next();
            try {
                Comparable comparable1 = (Comparable) k1.values.get(j);
                if (comparable == null && comparable1 == null)
                    i = 0;
                else if (comparable != null && comparable1 != null)
                    i = comparable.compareTo(comparable1);
                else if (comparable == null)
                    i = 1;
                else
                    i = -1;


                // Only the first nonzero comparison counts; a false flag at the same index
                // reverses its sign, so 3 versus 5 gives -1 ascending and 1 descending.
                if (i != 0) {
                    if (!((Boolean) ascendingFlags.get(j)).booleanValue())
                        i *= -1;
                    break;
                }
            } catch (Exception ignored) {
                // a key that cannot be compared is skipped
            }
            j++;
        } while (true);
        // The other key's name is the receiver, so names order in reverse: this "a" against other
        // "b" gives "b".compareTo("a") > 0, placing "a" after "b".
        if (i == 0)
            i = k1.tieBreakName.compareTo(tieBreakName);
        return i;
    }

    public boolean equals(Object obj1) {

        if (obj1 instanceof MultiKeySortKey)
            return compareTo(obj1) == 0;
        else
            return false;
    }

    String tieBreakName;
    List<Comparable> values;
    List<Boolean> ascendingFlags;
}
