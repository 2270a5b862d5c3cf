/*
 * PieGraph's sweepAngles is checked to split 360 degrees by each slice's share of the total, and
 * to give zero angles when every value is zero.
 */
package com.valrezo.iSyncr;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PathStyle;

@RunWith(RobolectricTestRunner.class)
public class PieGraphTest {

    /**
     * Only the value matters to sweepAngles, so this is the only field the helper sets.
     */
    private static PathStyle slice(float value) {
        PathStyle s = new PathStyle();
        s.setValue(value);
        return s;
    }

    /** Each slice gets its share of the full circle; a graph of zeros draws nothing. */
    @Test
    public void slicesShareTheCircleByValue() {
        PieGraph pg = new PieGraph(RuntimeEnvironment.getApplication());
        pg.addSlice(slice(1));
        pg.addSlice(slice(3));
        pg.addSlice(slice(0));
        pg.addSlice(slice(4));
        // The values sum to 8, so the angles are 1/8, 3/8, 0 and 4/8 of 360, which is 45, 135, 0
        // and 180.
        assertArrayEquals(new float[] {45f, 135f, 0f, 180f}, pg.sweepAngles(), 0.001f);

        // After clearing, the only slices are zeros, so the total is 0; a plain share would divide
        // by zero, yet every angle must come out as exactly 0.
        pg.removeSlices();
        pg.addSlice(slice(0));
        pg.addSlice(slice(0));
        assertArrayEquals(new float[] {0f, 0f}, pg.sweepAngles(), 0f);
    }
}
