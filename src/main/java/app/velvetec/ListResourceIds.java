/*
 * Holds the list layout view ids from the generated R class in static fields that callers can
 * reassign.
 */
package app.velvetec;

import com.valrezo.iSyncr.R;

public final class ListResourceIds {
    public static int listItemId = R.id.list_item;
    public static int listHeaderId = R.id.list_header;
    public static int listEmptyId = R.id.list_empty;
    public static int listFooterId = R.id.list_footer;
}
