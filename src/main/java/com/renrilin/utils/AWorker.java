package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * A named worker thread that repeats doWork() and delay() until stopped. delay() waits until
 * wakeup() or at most a minute. A Throwable from doWork goes to handleException, which returns
 * whether to go on. finish() runs last on the worker's thread.
 */
public abstract class AWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AWorker.class);

    private static final long DELAY_MILLIS = 60_000L;

    private final String name;
    private Thread thread;
    private boolean woken;

    protected AWorker(final String name) {
        this.name = name;
    }

    protected abstract void doWork() throws Exception;

    /** @return true to go on working, false to stop */
    protected abstract boolean handleException(Throwable e);

    protected void finish() {
    }

    public synchronized void start() {
        if (thread != null) {
            return;
        }
        woken = false;
        thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        thread = null;
        notifyAll();
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public boolean isStopped() {
        return !isRunning();
    }

    public synchronized void wakeup() {
        woken = true;
        notifyAll();
    }

    protected void delay() throws InterruptedException {
        synchronized (this) {
            if (!woken && isCurrent()) {
                wait(DELAY_MILLIS);
            }
            woken = false;
        }
    }

    @Override
    public void run() {
        log.debug("{} started", name);
        try {
            while (isCurrent()) {
                try {
                    doWork();
                } catch (Throwable e) {
                    if (!handleException(e)) {
                        break;
                    }
                }
                if (isCurrent()) {
                    delay();
                }
            }
        } catch (InterruptedException e) {
            log.debug("{} interrupted", name);
        } finally {
            synchronized (this) {
                if (isCurrent()) {
                    thread = null;
                }
            }
            try {
                finish();
            } finally {
                synchronized (this) {
                    notifyAll();
                }
                log.debug("{} stopped", name);
            }
        }
    }

    private synchronized boolean isCurrent() {
        return thread == Thread.currentThread();
    }

    @Override
    public String toString() {
        return name;
    }
}
