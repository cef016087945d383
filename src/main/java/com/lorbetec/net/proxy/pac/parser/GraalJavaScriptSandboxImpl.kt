/*
 * Runs JavaScript in a locked-down GraalVM context on its own worker thread, while the calling
 * thread polls that thread's allocated bytes, CPU time and the wall-clock time. The public
 * evaluate builds a fresh context for each call and installs the bindings as globals. The private
 * evaluate then submits the script, waits for the worker's thread id, and loops over the limit
 * checks and short waits for the result. A breached limit forcibly closes the context, cancels the
 * task and rethrows IllegalStateException.
 */
package com.lorbetec.net.proxy.pac.parser

import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.sun.management.ThreadMXBean
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.ThreadUtils
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.EnvironmentAccess
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotAccess

/**
 * A zero or negative value for any of the three limits turns that check off.
 */
internal class GraalJavaScriptSandboxImpl(
        private val maxCpuTime: Duration,
        private val maxMemoryAllocationsInBytes: Long,
        private val maxElapsedTime: Duration
) : JavaScriptSandbox {

    /**
     * Both measurements are switched on here because the per-thread CPU and allocation readings
     * used by the checks depend on them.
     */
    private val threadMXBean = (ManagementFactory.getThreadMXBean() as ThreadMXBean).apply {
        isThreadCpuTimeEnabled = true
        isThreadAllocatedMemoryEnabled = true
    }

    init {
        // Keeps the `polyglot.engine.WarnInterpreterOnly` warning out of the logs; interpreter-only
        // evaluation is slower but fine for running PAC scripts.
        SystemProperties.setProperty("polyglot.engine.WarnInterpreterOnly", "false")
    }

    override fun evaluate(scriptSource: String, bindings: Map<String, Any>): String =
            createContext().use { context ->
                context.getBindings("js").apply {
                    // Each entry becomes a script global, and under HostAccess.EXPLICIT the script
                    // reaches only host members exported for it.
                    bindings.forEach { (key, value) ->
                        putMember(key, value)
                    }
                }
                evaluate(context, scriptSource)
            }

    private fun createContext() = Context.newBuilder("js")
            .allowHostAccess(HostAccess.EXPLICIT)
            .allowCreateProcess(false)
            .allowCreateThread(false)
            .allowInnerContextOptions(false)
            .allowEnvironmentAccess(EnvironmentAccess.NONE)
            .allowExperimentalOptions(false)
            .allowHostClassLoading(false)
            .allowHostClassLookup { false }
            .allowIO(false)
            .allowNativeAccess(false)
            .allowPolyglotAccess(PolyglotAccess.NONE)
            .allowValueSharing(false)
            .allowAllAccess(false)
            .build()

    private fun evaluate(context: Context, scriptSource: String): String {
        val threadIdAtomic = AtomicLong()
        val factory = ThreadFactoryBuilder()
                .setNameFormat("GraalJavaScriptSandbox-%d")
                .setDaemon(true)
                .build()
        // A new thread for each call means its allocation and CPU counters cover only this
        // script's run.
        val executor = Executors.newSingleThreadExecutor(factory)
        val future = executor.submit(Callable {
            threadIdAtomic.set(Thread.currentThread().id)
            context.eval("js", scriptSource).asString()
        })
        // Shutdown only refuses new tasks; the submitted one still runs, and the daemon thread
        // ends after it.
        executor.shutdown()

        try {
            var result: String? = null
            val time = Stopwatch.createStarted()
            val threadId = waitForThreadId(threadIdAtomic, time)
            // Each pass checks the limits and then blocks up to SAMPLE_TIME, so a breach is
            // noticed within about 50 ms; a null result means the worker is still running.
            while (result == null) {
                checkMemoryAllocations(threadId)
                checkCpuUsage(threadId)
                checkElapsedTime(time)
                result = getResult(future)
            }
            return result
        } catch (ex: IllegalStateException) {
            // Closing with cancellation stops the running guest code before the task is
            // interrupted. An ExecutionException from a failing script is not caught here and
            // propagates as is.
            context.close(true)
            future.cancel(true)
            throw ex
        }
    }

    /**
     * The worker stores its id as its first step, and the id stays 0 until then. This polls every
     * 5 ms and still enforces the elapsed-time limit meanwhile.
     */
    private fun waitForThreadId(threadId: AtomicLong, time: Stopwatch): Long {
        while (threadId.get() == 0L) {
            checkElapsedTime(time)
            ThreadUtils.sleep(5.milliseconds.toJavaDuration())
        }
        return threadId.get()
    }

    private fun getResult(future: Future<String>): String? {
        return try {
            future.get(SAMPLE_TIME.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        } catch (ignore: TimeoutException) {
            null
        }
    }

    private fun checkMemoryAllocations(threadId: Long) {
        if (maxMemoryAllocationsInBytes <= 0L) {
            return
        }
        // The count is cumulative bytes allocated by the thread, not live heap, so
        // allocate-and-discard loops still reach the limit.
        val threadAllocatedBytes = threadMXBean.getThreadAllocatedBytes(threadId)
        if (threadAllocatedBytes >= maxMemoryAllocationsInBytes) {
            throw IllegalStateException(
                    "Maximum memory reached. Limited to ${
                        FileUtils.byteCountToDisplaySize(maxMemoryAllocationsInBytes)
                    }."
            )
        }
    }

    private fun checkCpuUsage(threadId: Long) {
        if (maxCpuTime.isNegative || maxCpuTime.isZero) {
            return
        }
        val threadCpuTime = threadMXBean.getThreadCpuTime(threadId).nanoseconds
        // Converts the java.time limit to kotlin.time so it compares with the nanosecond reading,
        // e.g. 15 s gives 15.seconds + 0.nanoseconds.
        val maxDuration = maxCpuTime.seconds.seconds + maxCpuTime.nano.nanoseconds
        if (threadCpuTime >= maxDuration) {
            throw IllegalStateException("Maximum CPU time reached. Limited to $maxCpuTime.")
        }
    }

    private fun checkElapsedTime(time: Stopwatch) {
        if (maxElapsedTime.isNegative || maxElapsedTime.isZero) {
            return
        }
        // The stopwatch starts after submission, so thread start-up and the id wait count toward
        // this limit.
        if (time.elapsed() >= maxElapsedTime) {
            throw IllegalStateException("Maximum time reached. Limited to $maxElapsedTime.")
        }
    }

    companion object {
        val SAMPLE_TIME: kotlin.time.Duration = 50.milliseconds
    }
}
