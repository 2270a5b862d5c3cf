/*
 * Acquires a lock when constructed and releases it in close, so try-with-resources unlocks the
 * lock even when the body throws.
 */
package app.velvetec;

import java.util.concurrent.locks.Lock;

public class LockGuard implements AutoCloseable {
    private final Lock guardedLock;

    public LockGuard(Lock lock) {
        guardedLock = lock;
        guardedLock.lock();
    }

    @Override
    public void close() {
        guardedLock.unlock();
    }
}
