// Stand-in for the vendor's queue library, written from its callers: a saved queue of jobs run one at a time.
package com.renrilin.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Jobs waiting to run, kept in a file so they survive a restart. runNext() runs the first job and
 * tells the listeners when it starts and stops; a job that did not finish stays queued.
 */
public class JobQueue<T extends IJob & Serializable> {

    private static final Logger log = LoggerFactory.getLogger(JobQueue.class);

    private final File file;
    private final LinkedList<T> jobs = new LinkedList<>();
    private final List<IListener> listeners = new CopyOnWriteArrayList<>();
    private volatile T running;

    /** What a listener's target handles; the events reach it through an {@link IListener}. */
    public interface Listener {
        void handleEvent(JobStartedEvent event);

        void handleEvent(JobUpdateEvent event);

        void handleEvent(JobStoppedEvent event);
    }

    public static class JobEvent extends Event {
        private static final long serialVersionUID = 1L;

        private final transient IJob job;

        JobEvent(final IJob job) {
            super(job);
            this.job = job;
        }

        public IJob getJob() {
            return job;
        }
    }

    public static class JobStartedEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        JobStartedEvent(final IJob job) {
            super(job);
        }
    }

    /** A running job made progress. */
    public static class JobUpdateEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        JobUpdateEvent(final IJob job) {
            super(job);
        }
    }

    public static class JobStoppedEvent extends JobEvent {
        private static final long serialVersionUID = 1L;

        JobStoppedEvent(final IJob job) {
            super(job);
        }
    }

    public JobQueue(final String file) {
        this.file = new File(file);
    }

    public void addListeners(final IListener... added) {
        listeners.addAll(List.of(added));
    }

    public void removeListener(final IListener listener) {
        listeners.remove(listener);
    }

    public synchronized void add(final T job) {
        jobs.add(job);
        save();
        notifyAll();
    }

    public synchronized boolean isEmpty() {
        return jobs.isEmpty();
    }

    /** Tells the listeners that the running job made progress. */
    public void update(final T job) {
        listeners.forEach(l -> l.handleEvent(new JobUpdateEvent(job)));
    }

    /**
     * Runs the first queued job on this thread. A job that ends done is removed from the queue.
     *
     * @return false when no job was queued
     */
    public boolean runNext() {
        final T job;
        synchronized (this) {
            job = jobs.peek();
            if (job == null) {
                return false;
            }
            running = job;
        }
        try {
            listeners.forEach(l -> l.handleEvent(new JobStartedEvent(job)));
            job.run();
        } finally {
            synchronized (this) {
                running = null;
                if (job.isDone()) {
                    jobs.remove(job);
                }
                save();
            }
            listeners.forEach(l -> l.handleEvent(new JobStoppedEvent(job)));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized void load() {
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            jobs.clear();
            jobs.addAll((List<T>) in.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            log.warn("Unable to load job queue from {}", file, e);
        }
    }

    public synchronized void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(jobs));
        } catch (IOException e) {
            log.warn("Unable to save job queue to {}", file, e);
        }
    }

    /** Stops the running job, saves the queue and drops the listeners. */
    public void close() {
        final T job = running;
        if (job != null) {
            job.stop(false);
        }
        save();
        listeners.clear();
    }

    public synchronized void log() {
        log.info("JobQueue {}: running={}, queued={}", file, running, jobs);
    }
}
