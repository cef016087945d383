// Stand-in for the vendor's file copier, written from its callers: runs the queued copy jobs on its own thread.
package com.ixlatra.common.io;

import com.renrilin.io.CopyJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.AWorker;

/**
 * Runs the copy jobs of the queue, such as moving an archive to a new folder, one at a time: a new
 * job at once, a job left unfinished again on the next round.
 */
public class FileCopierWorker extends AWorker {

    private static final Logger log = LoggerFactory.getLogger(FileCopierWorker.class);

    private final JobQueue<CopyJob> queue;

    public FileCopierWorker(JobQueue<CopyJob> queue) {
        super("FileCopier");
        this.queue = queue;
    }

    public void add(CopyJob job) {
        queue.add(job);
        wakeup();
    }

    @Override
    protected void doWork() {
        queue.runNext();
    }

    @Override
    protected boolean handleException(Throwable e) {
        log.warn("Copy job failed", e);
        return true;
    }
}
