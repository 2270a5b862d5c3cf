package app.library;

/**
 * Status with expiry time. Statuses fixed by item flags use 0.
 */
public class StatusResult {
    public ItemStatus status;
    public long expiryMillis;

    public StatusResult(ItemStatus status, long expiryMillis) {
        this.status = status;
        this.expiryMillis = expiryMillis;
    }
}
