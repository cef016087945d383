package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.queue.JobQueue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy jobs as the file copier runs them from the copy queue.
 */
class CopyJobTest {

    @TempDir
    Path dir;

    @Test
    void aMoveStoppedByClosingTheQueueKeepsItsSourceAndRunsAgainLater() throws Exception {
        Path archive = Files.createDirectories(dir.resolve("old/42"));
        for (int i = 0; i < 3000; i++) {
            Files.writeString(archive.resolve("block" + i), "data " + i);
        }
        Path destination = Files.createDirectories(dir.resolve("new"));
        CopyJob job = new CopyJob(1);
        job.add(new CopyJob.CopyTask(archive.toString(), destination.toString(), CopyJob.Option.MOVE));
        JobQueue<CopyJob> queue = new JobQueue<>(dir.resolve("copy.queue").toString());
        queue.add(job);

        Thread copier = new Thread(queue::runNext);
        copier.start();
        while (job.getCompletedNumFiles() == 0) {
            Thread.sleep(1);
        }
        queue.close();
        copier.join();

        assertFalse(job.isDone());
        assertTrue(job.getCompletedNumFiles() < 3000, String.valueOf(job.getCompletedNumFiles()));
        assertEquals(3000, archive.toFile().list().length);
        assertFalse(queue.isEmpty());

        queue.runNext();
        assertTrue(job.isDone());
        assertFalse(Files.exists(archive));
        assertEquals(3000, destination.resolve("42").toFile().list().length);
        assertTrue(queue.isEmpty());
    }
}
