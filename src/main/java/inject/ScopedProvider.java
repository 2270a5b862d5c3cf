/*
 * Wraps a Provider so the delegate's get runs at most once and every later get returns the cached
 * result. The fast path reads the volatile value without locking. Only while value is still UNSET
 * does get take the lock and check again, so concurrent first callers get one instance.
 */
package inject;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Provider which only calls the delegate once and caches the created instance.
 */
public final class ScopedProvider<T> implements Provider<T> {

  /** Returns a new caching scoped provider unless given provider is itself scoped. */
  public static <P extends Provider<T>, T> Provider<T> of(P delegate) {
    Preconditions.checkNotNull(delegate);
    // An existing ScopedProvider is returned as is, so one that already caches is never wrapped in
    // a second cache.
    if (delegate instanceof ScopedProvider) {
      return delegate;
    }
    return new ScopedProvider<T>(delegate);
  }

  // Marks that no value has been created yet.
  private static final Object UNSET = new Object();

  private volatile Provider<T> provider; // Set to null on initialization.
  /**
   * Because UNSET marks the empty state, a null from the delegate is cached like any other value.
   */
  private volatile Object value = UNSET; // Set exactly once before provider goes null.

  private ScopedProvider(Provider<T> delegate) {
    this.provider = delegate;
  }

  @Override
  public T get() {
    Object result = value;
    if (result == UNSET) {
      synchronized (this) {
        result = value;
        if (result == UNSET) {
          // If the delegate calls back into this get on the same thread, the reentrant lock lets
          // the inner call store a value first; checkValue then throws unless both calls returned
          // the same object.
          result = provider.get();
          value = checkValue(value, result);
          // The provider is no longer needed once the value is set.
          provider = null;
        }
      }
    }

    @SuppressWarnings("unchecked")
        T typedResult = (T) result;
    return typedResult;
  }

  /**
   * Checks that a re-entrant call produced the same value as the one already stored.
   */
  private static Object checkValue(Object existing, Object newValue) {
    if (existing != UNSET) {
      if (existing != newValue) {
        throw new IllegalStateException(
            "Scoped provider was invoked recursively " + "returning different results: "
                + existing + " & " + newValue + ". "
                + "This is likely due to a circular dependency.");
      }
    }
    return newValue;
  }
}
