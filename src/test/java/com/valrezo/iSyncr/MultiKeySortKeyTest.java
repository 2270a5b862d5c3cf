/*
 * A TreeMap keyed by MultiKeySortKey is checked to order songs by each key in its own direction
 * and then by tie-break name.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class MultiKeySortKeyTest {

    /**
     * Every key here sorts by two values: the first ascending (true) and the second descending
     * (false).
     */
    private static MultiKeySortKey key(String name, Comparable first, Comparable second) {
        return new MultiKeySortKey(name, Arrays.asList(first, second), Arrays.asList(true, false));
    }

    @Test
    public void playlistOrderFollowsEachKeyDirectionThenTheName() {
        TreeMap<MultiKeySortKey, String> songs = new TreeMap<>();
        // Trace: the "Album A" keys are b (1), c (2) and e (2); descending on the second key puts
        // c and e before b, and their tie goes to name descending, e then c. "Album B" (a)
        // follows, and the null album (d) comes last.
        for (MultiKeySortKey k : new MultiKeySortKey[] {
                key("a.mp3", "Album B", 1), key("b.mp3", "Album A", 1), key("c.mp3", "Album A", 2),
                key("d.mp3", null, 5), key("e.mp3", "Album A", 2)})
            songs.put(k, k.tieBreakName);
        // first key ascending with nulls last, second descending, ties by name descending
        assertEquals(Arrays.asList("e.mp3", "c.mp3", "b.mp3", "a.mp3", "d.mp3"),
                new ArrayList<>(songs.values()));
    }
}
