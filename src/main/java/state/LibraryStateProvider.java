/*
 * Creates the shared LibraryState eagerly when the class loads; getInstance and get return the
 * same object as getState.
 */
package state;

/**
 * Hands out the app's one LibraryState.
 */
public class LibraryStateProvider {
    private static final LibraryState state = new LibraryState();

    public static LibraryState getState() {
        return state;
    }

    public static LibraryState getInstance() {
        return getState();
    }

    public static LibraryState get() {
        return getState();
    }
}
