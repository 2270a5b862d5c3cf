package lifecycle;

/**
 * An owner of an androidx Lifecycle, as passed to a LifecycleListener. AppCompat activities
 * already are one.
 */
public interface LifecycleOwner extends androidx.lifecycle.LifecycleOwner {
}
