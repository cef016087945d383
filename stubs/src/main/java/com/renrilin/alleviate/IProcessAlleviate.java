// Stand-in for the vendor's process library, written from its callers: runs the agent's background work at low priority.
package com.renrilin.alleviate;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * Process priority and CPU binding of the agent. The native priority and affinity calls are not
 * available here: background priority lowers the Java priority of the threads that registered
 * executors start from then on, and the CPU bind strategy is kept and reported only.
 */
public interface IProcessAlleviate {

    static IProcessAlleviate getInstance() {
        return JavaProcessAlleviate.INSTANCE;
    }

    void registerLowPriorityExecutorService(ExecutorService executorService);

    void setProcessToBackgroundPriority(boolean background);

    boolean isRunningAtBackgroundPriority();

    void setCpuBindStrategy(AgentCpuBindStrategy strategy);

    AgentCpuBindStrategy getCpuBindStrategy();

    final class JavaProcessAlleviate implements IProcessAlleviate {
        private static final Logger log = LoggerFactory.getLogger(IProcessAlleviate.class);
        static final JavaProcessAlleviate INSTANCE = new JavaProcessAlleviate();

        private final Map<ExecutorService, Boolean> executors = new WeakHashMap<>();
        private volatile boolean background;
        private volatile AgentCpuBindStrategy cpuBindStrategy = AgentCpuBindStrategy.ALL_PROCESSORS;

        private JavaProcessAlleviate() {
        }

        @Override
        public synchronized void registerLowPriorityExecutorService(final ExecutorService executorService) {
            if (executorService instanceof ThreadPoolExecutor pool) {
                final ThreadFactory factory = pool.getThreadFactory();
                pool.setThreadFactory(r -> {
                    final Thread t = factory.newThread(r);
                    if (background) {
                        t.setPriority(Thread.MIN_PRIORITY);
                    }
                    return t;
                });
            }
            executors.put(executorService, Boolean.TRUE);
        }

        @Override
        public synchronized void setProcessToBackgroundPriority(final boolean background) {
            this.background = background;
            log.info("Background priority={} for {} low priority executors (native process priority not available)",
                     background, executors.size());
        }

        @Override
        public boolean isRunningAtBackgroundPriority() {
            return background;
        }

        @Override
        public void setCpuBindStrategy(final AgentCpuBindStrategy strategy) {
            this.cpuBindStrategy = strategy;
            log.info("CPU bind strategy={} (native CPU binding not available)", strategy);
        }

        @Override
        public AgentCpuBindStrategy getCpuBindStrategy() {
            return cpuBindStrategy;
        }
    }
}
