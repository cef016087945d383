package com.renrilin.utils;

import java.util.concurrent.locks.Lock;

/**
 * A lock held until closed; made by {@link KeyedLocker#lock}.
 */
public class AcquiredLock implements AutoCloseable {

    private final Lock lock;
    private final Runnable onClose;

    AcquiredLock(final Lock lock, final Runnable onClose) {
        this.lock = lock;
        this.onClose = onClose;
    }

    @Override
    public void close() {
        lock.unlock();
        onClose.run();
    }
}
