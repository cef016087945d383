/*
 * Guice scope caching one instance per key for the life of this scope object.
 */
package com.renrilin.service;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

class AuthorizedScope implements Scope {

    private final Map<Key<?>, Object> store = new HashMap<>();

    @Override
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return () -> {
            @SuppressWarnings("unchecked")
            T result = (T) store.get(key);
            // A null result is never cached, so a provider that returns null is asked again on
            // every request.
            if (result == null) {
                result = unscoped.get();
                store.put(key, result);
            }
            return result;
        };
    }
}
