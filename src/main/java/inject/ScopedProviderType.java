/*
 * Extends Provider without adding any members of its own.
 */
package inject;

import javax.inject.Provider;

public interface ScopedProviderType<T> extends Provider<T> {

}
