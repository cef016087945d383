// Stand-in for the vendor's queue library, written from its callers: a thread that handles the items of a blocking queue.
package com.renrilin.queue;

import java.util.concurrent.BlockingQueue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * One daemon thread that takes the queue's items in order and hands each to handle(). A failure
 * of one item is logged and the next is taken. stop() interrupts the thread.
 */
public abstract class BlockingQueueWorker<E> {

    private static final Logger log = LoggerFactory.getLogger(BlockingQueueWorker.class);

    private final String threadName;
    private final BlockingQueue<E> queue;
    private volatile Thread thread;

    protected BlockingQueueWorker(final String threadName, final BlockingQueue<E> queue) {
        this.threadName = threadName;
        this.queue = queue;
    }

    protected abstract void handle(E queueEntry);

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        final Thread t = new Thread(this::run, threadName);
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public synchronized void stop() {
        final Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void run() {
        final Thread self = Thread.currentThread();
        while (thread == self) {
            final E entry;
            try {
                entry = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            try {
                handle(entry);
            } catch (RuntimeException e) {
                log.warn("{} failed to handle {}", threadName, entry, e);
            }
        }
        log.debug("{} stopped", threadName);
    }

    @Override
    public String toString() {
        return threadName + (thread != null ? " running" : " stopped") + ", queued=" + queue.size();
    }
}
