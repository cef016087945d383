package com.renrilin.throttle;

/**
 * Duty-cycle throttling: each instance may run for priority percent of a cycle, then sleeps out the
 * rest of it. At priority 100 nothing sleeps.
 */
public class ThrottlerManager implements IThrottlerManager {

    private final long cycleMillis;
    private volatile long runMillis;

    public ThrottlerManager(long cycleMillis) {
        this.cycleMillis = cycleMillis;
        this.runMillis = cycleMillis;
    }

    @Override
    public IThrottlerInstance getInstance() {
        return new Instance();
    }

    @Override
    public String getInfo() {
        return runMillis + "/" + cycleMillis;
    }

    @Override
    public void setPriority(int priority) {
        int percent = Math.max(1, Math.min(100, priority));
        runMillis = cycleMillis * percent / 100;
    }

    private class Instance implements IThrottlerInstance {

        private long cycleStart = System.currentTimeMillis();

        @Override
        public synchronized void throttle(boolean force) {
            long run = runMillis;
            long elapsed = System.currentTimeMillis() - cycleStart;
            if (run >= cycleMillis && !force) {
                cycleStart = System.currentTimeMillis();
                return;
            }
            if (force || elapsed >= run) {
                long sleep = elapsed >= cycleMillis ? cycleMillis - run : cycleMillis - elapsed;
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                cycleStart = System.currentTimeMillis();
            }
        }
    }
}
