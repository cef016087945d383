/*
 * Base for observable models: observers register on it, and notifyObservers calls each one's
 * modelChanged with this model. The observer list is transient and created on first use, so
 * observers are not serialized and a deserialized model starts with none.
 */
package com.ixlatra.service.model;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * An implementation of the Observer pattern.
 */
public class Model implements Serializable {

    private static final long serialVersionUID = 4777416727604151872L;

    private transient Collection<IModelObserver> observers;

    public void addObserver(final IModelObserver observer) {
        getObservers().add(observer);
    }

    public void removeObserver(final IModelObserver observer) {
        getObservers().remove(observer);
    }

    public void notifyObservers() {
        final var observers = getObservers();
        final ImmutableSet<IModelObserver> immutableObservers;
        // The copy is made under the list's lock and the callbacks run outside it, so an observer
        // may add or remove observers during a callback. The set also drops duplicates, so an
        // observer added twice is notified once.
        synchronized (observers) {
            immutableObservers = ImmutableSet.copyOf(this.observers);
        }
        immutableObservers.forEach(this::notifyModelChanged);
    }

    private void notifyModelChanged(final IModelObserver observer) {
        observer.modelChanged(this);
    }

    private Collection<IModelObserver> getObservers() {
        if (observers == null) {
            observers = Collections.synchronizedList(new ArrayList<>());
        }
        return observers;
    }
}
