package com.ixlatra.service.util;

/**
 * A value loaded on first use and kept after that.
 */
public abstract class LazyParam<T> {

    private T value;
    private boolean loaded;

    protected abstract T load();

    public synchronized T get() {
        if (!loaded) {
            value = load();
            loaded = true;
        }
        return value;
    }
}
