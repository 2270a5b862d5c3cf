/*
 * Holds two resource ids in static fields that are not final, so they can be reassigned.
 */
package settings;

import com.valrezo.iSyncr.R;

/**
 * Colour resource ids of ActivityMain's nav list labels: the current page and the others.
 */
public final class ColorIds
{
    public static int navSelected = R.color.navSelected;
    public static int navNormal = R.color.navNormal;
}
