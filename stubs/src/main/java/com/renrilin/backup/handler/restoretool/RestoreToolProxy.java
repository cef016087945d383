// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.handler.restoretool;

import com.renrilin.os.pipe.IPipe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Talks to one user's restore tool over its pipe: a command line goes out, the tool answers
 * "OK" on a line of its own within the timeout.
 */
public class RestoreToolProxy implements AutoCloseable {

    private static final long ANSWER_TIMEOUT_SECONDS = 30;

    private final IPipe pipe;
    private final ExecutorService executor;
    private final BufferedReader answers;

    public RestoreToolProxy(IPipe pipe, ExecutorService executor) {
        this.pipe = pipe;
        this.executor = executor;
        this.answers = new BufferedReader(new InputStreamReader(pipe.getInputStream(), StandardCharsets.UTF_8));
    }

    public void sendKeepAlive() throws IOException, ExecutionException, RestoreToolException {
        send("KEEPALIVE");
    }

    /** Asks the tool to finish and exit. */
    public void terminateGracefully() throws IOException, ExecutionException, RestoreToolException {
        send("TERMINATE");
    }

    @Override
    public void close() {
        try {
            pipe.close();
        } catch (IOException e) {
            // the tool is gone already
        }
    }

    private synchronized void send(String command) throws IOException, ExecutionException, RestoreToolException {
        final OutputStream out = pipe.getOutputStream();
        out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        final Future<String> answer = executor.submit(answers::readLine);
        final String line;
        try {
            line = answer.get(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RestoreToolException("Interrupted waiting for the restore tool of " + pipe.getUserName());
        } catch (TimeoutException e) {
            answer.cancel(true);
            throw new RestoreToolException("No answer from the restore tool of " + pipe.getUserName() + " to " + command);
        }
        if (!"OK".equals(line)) {
            throw new RestoreToolException("Restore tool of " + pipe.getUserName() + " answered " + line + " to " + command);
        }
    }

    @Override
    public String toString() {
        return "RestoreToolProxy[" + pipe.getUserName() + "]";
    }
}
