package com.renrilin.engine.v3.fileactivity.queue;

import java.util.Collection;
import java.util.TreeSet;

import net.jcip.annotations.GuardedBy;

/**
 * A {@link TreeSet} that caches its size. The cached size is {@link GuardedBy} the instance itself; anyone emulating
 * the pattern of this class should diligently maintain thread-safety at all access points, including on every read
 * of {@link #size}.
 *
 * @param <E>
 *            the element type
 */
class SizeCachingTreeSet<E> extends
    TreeSet<E> {

    /**
     * Only add, remove and clear below change this count; the bulk operations throw instead of
     * changing it.
     */
    @GuardedBy("this")
    private int size = 0;

    @Override
    public synchronized boolean add(E e) {
        final boolean inserted = super.add(e);
        if (inserted) {
            size++;
        }
        return inserted;
    }

    @Override
    public synchronized boolean remove(Object o) {
        final boolean removed = super.remove(o);
        if (removed) {
            size--;
        }
        return removed;
    }

    @Override
    public synchronized boolean addAll(Collection<? extends E> c) {
        // Unsupported, so every insertion goes through add and keeps the count in step.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void clear() {
        super.clear();
        this.size = 0;
    }

    /**
     * Returns the cached count under the lock rather than TreeSet's own size.
     */
    @Override
    public synchronized int size() {
        return this.size;
    }

    @Override
    public String toString() {
        final int size;
        synchronized (this) {
            size = this.size;
        }
        return "SizeCachingTreeSet: size=" + size + ", " + super.toString();
    }

}
