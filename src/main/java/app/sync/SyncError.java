/*
 * Rows are built either from a LibraryItem, which then decides equals and hashCode, or from plain
 * texts or a JSON record, where title and subtitle decide them. getError writes Title, Subtitle
 * and Status, and the JSON constructor reads the same keys back, so a status name the enum no
 * longer holds comes back as Unknown.
 */
package app.sync;

import org.json.JSONException;

import app.library.ItemStatus;
import app.library.LibraryItem;
import json.JsonObjectWrapper;

/**
 * One track's sync outcome as a list row shows it: a title (the song name), a subtitle (the
 * artist) and its status. The engine builds them from library items and keeps them in HashSets,
 * so errors made from the same item are equal; getError() and the JSON constructor store and
 * restore the row for the sync history.
 */
public class SyncError {
    public String title;
    public String subtitle;
    public ItemStatus status;
    /**
     * Set only by the item constructor and not written to JSON, so a restored error compares by
     * its texts.
     */
    private LibraryItem item;

    public SyncError(String title, String subtitle, ItemStatus status) {
        this.title = title;
        this.subtitle = subtitle;
        this.status = status;
    }

    public SyncError(LibraryItem item, ItemStatus status) {
        // The title comes from getUrl and the subtitle from getNarrator, as the item returns them.
        this(item.getUrl(), item.getNarrator(), status);
        this.item = item;
    }

    /**
     * Reads a record written by getError(). One without a title or a status is rejected.
     */
    public SyncError(JsonObjectWrapper error) throws JSONException {
        if (!error.has("Title") || !error.has("Status")) {
            throw new JSONException("Not a sync error: " + error);
        }
        title = error.getString("Title");
        subtitle = error.getString("Subtitle");
        try {
            // A name not in ItemStatus throws IllegalArgumentException, which is mapped to Unknown
            // so the record still loads.
            status = ItemStatus.valueOf(error.getString("Status"));
        } catch (IllegalArgumentException e) {
            status = ItemStatus.Unknown;
        }
    }

    public JsonObjectWrapper getError() {
        JsonObjectWrapper error = new JsonObjectWrapper();
        error.put("Title", title);
        error.put("Subtitle", subtitle);
        // Stored by enum name, the form valueOf reads back.
        error.put("Status", status.name());
        return error;
    }

    /**
     * Errors of a library item are equal when their items are; others when title and subtitle are.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SyncError)) {
            return false;
        }
        SyncError other = (SyncError) o;
        // An item-based error never equals a text-only one, even with the same texts, because both
        // sides need items.
        if (item != null || other.item != null) {
            return item != null && item.equals(other.item);
        }
        return equal(title, other.title) && equal(subtitle, other.subtitle);
    }

    @Override
    public int hashCode() {
        if (item != null) {
            return item.hashCode();
        }
        // Agrees with equals for text-only errors: equal title and subtitle give equal hashes,
        // with null counted as 0.
        return (title == null ? 0 : title.hashCode()) * 31 + (subtitle == null ? 0 : subtitle.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
