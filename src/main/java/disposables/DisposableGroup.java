/*
 * Holds nothing, so dispose() has no effect and may be called any number of times.
 */
package disposables;

/**
 * Resources an activity holds until it is destroyed. The activities add none, so dispose() has
 * nothing to release.
 */
public class DisposableGroup {
    public void dispose() {
    }
}
