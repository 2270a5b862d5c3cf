package app.library;

/**
 * Sync state of an item. Several values follow directly from item flags.
 */
public enum ItemStatus {
    Unknown,
    Yes,
    Error,
    InProgress,
    No,
    DRM,
    NotFoundOnHost,
    Audible,
    Checked,
    Scheduled,
    LiteLimited,
    ITLP,
    DifferentSize,
    Old,
    Remote, Url
}
