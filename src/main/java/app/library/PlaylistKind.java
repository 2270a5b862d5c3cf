/*
 * Unknown has ordinal 0, NotSmart 1, UnplayedAudioPodcast 2 and UnplayedVideoPodcast 3; appending
 * new values keeps stored numbers valid.
 */
package app.library;

/**
 * Kind of a host playlist. The ordinal is the "Type" number of the playlist JSON the host sends
 * and SyncFile stores, so the order of the values must not change. Unknown is the kind of a
 * playlist known only by name.
 */
public enum PlaylistKind {
	Unknown,
	NotSmart,
	UnplayedAudioPodcast,
	UnplayedVideoPodcast
}
