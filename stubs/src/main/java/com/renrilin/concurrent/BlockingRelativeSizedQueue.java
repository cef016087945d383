// Stand-in for the vendor's concurrency library, written from its callers: a blocking queue bounded by the summed size of its items.
package com.renrilin.concurrent;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import com.renrilin.queue.ISized;
import com.renrilin.queue.RelativeSizedQueue;

/**
 * Holds its items in the given queue while their summed size stays within maxSize. An item bigger
 * than maxSize can only get in alone, and only when oversizedWhenEmpty is set.
 */
public class BlockingRelativeSizedQueue<E extends ISized> extends AbstractQueue<E> implements RelativeSizedQueue<E> {

    private final BlockingQueue<E> queue;
    private final long maxSize;
    private final boolean oversizedWhenEmpty;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notFull = lock.newCondition();
    private final Condition notEmpty = lock.newCondition();
    private long sizeOfItems;

    public BlockingRelativeSizedQueue(final BlockingQueue<E> queue, final long maxSize, final boolean oversizedWhenEmpty) {
        this.queue = queue;
        this.maxSize = maxSize;
        this.oversizedWhenEmpty = oversizedWhenEmpty;
    }

    private boolean fits(final E e) {
        return sizeOfItems + e.size() <= maxSize || (oversizedWhenEmpty && queue.isEmpty());
    }

    private void enqueue(final E e) {
        queue.add(e);
        sizeOfItems += e.size();
        notEmpty.signal();
    }

    private E dequeue() {
        final E e = queue.poll();
        if (e != null) {
            sizeOfItems -= e.size();
            notFull.signalAll();
        }
        return e;
    }

    @Override
    public boolean offer(final E e) {
        lock.lock();
        try {
            if (!fits(e)) {
                return false;
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean offer(final E e, final long timeout, final TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (!fits(e)) {
                if (nanos <= 0) {
                    return false;
                }
                nanos = notFull.awaitNanos(nanos);
            }
            enqueue(e);
            return true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(final E e) throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (!fits(e)) {
                notFull.await();
            }
            enqueue(e);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(final long timeout, final TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            while (queue.isEmpty()) {
                if (nanos <= 0) {
                    return null;
                }
                nanos = notEmpty.awaitNanos(nanos);
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            while (queue.isEmpty()) {
                notEmpty.await();
            }
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            return queue.peek();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return queue.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        lock.lock();
        try {
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, maxSize - sizeOfItems));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            queue.clear();
            sizeOfItems = 0;
            notFull.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Iterator<E> iterator() {
        lock.lock();
        try {
            return List.copyOf(queue).iterator();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(final Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(final Collection<? super E> c, final int maxElements) {
        lock.lock();
        try {
            int n = 0;
            while (n < maxElements && !queue.isEmpty()) {
                c.add(dequeue());
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            return "BlockingRelativeSizedQueue[items=" + queue.size() + ", size=" + sizeOfItems + "/" + maxSize + "]";
        } finally {
            lock.unlock();
        }
    }
}
