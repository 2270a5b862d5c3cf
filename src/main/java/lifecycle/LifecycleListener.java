/*
 * Callback for resume events, handed the resumed LifecycleOwner each time.
 */
package lifecycle;

/**
 * Told each time its owner is resumed.
 */
public interface LifecycleListener {
    void onLifecycleResume(LifecycleOwner owner);
}
