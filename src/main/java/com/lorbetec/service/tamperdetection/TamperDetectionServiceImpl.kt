/*
 * Checks the installation for tampering on a daemon single-thread executor at startup. When a
 * ServiceReadyEvent arrives, it checks again with certificate revocation, unless the first run
 * already failed. Both runs overwrite one shared result field. getFailure, markAsReported and the
 * event handler all block on the startup future first, so startUp must run before any of them. A
 * failure is handed out, truncated, until markAsReported sets reportedToAuthority; deauthorize
 * clears that flag so the same failure is handed out again.
 */
package com.lorbetec.service.tamperdetection

import com.ixlatra.common.CPVersionService
import com.ixlatra.service.event.ServiceReadyEvent
import com.renrilin.io.FileUtilityService
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.manifest.ValidationResult
import com.renrilin.utils.Os
import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.google.common.eventbus.EventBus
import com.google.common.eventbus.Subscribe
import com.google.common.util.concurrent.AbstractIdleService
import com.google.common.util.concurrent.ThreadFactoryBuilder
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

/**
 * [TamperDetectionService] implementation started asynchronously without delaying Service Startup.
 * Once the asynchronous detection completes, returns failure conditions with {@link getFailure()}.
 *
 * The initial evaluation runs asynchronously without CRL checking, and is then topped off with
 * CRL rechecking on [ServiceReadyEvent].
 *
 */

@Singleton
open class TamperDetectionServiceImpl @Inject constructor(
        private val eventBus: EventBus,
        private val validatorFactory: InstallationValidatorFactory,
        private val fileUtil: FileUtilityService,
        private val versionService: CPVersionService
) : AbstractIdleService(), TamperDetectionService {

	/**
	 * Starts as success, so nothing is reported before a run finishes; each detection run replaces
	 * it, the revocation run replacing the startup outcome.
	 */
	private var result: ValidationResult<Void> = ValidationResult.success()
	/**
	 * Null until startUp submits the task; while null, waitForInitialDetection throws
	 * IllegalStateException.
	 */
	private val future = AtomicReference<Future<Unit>>(null)
    /**
     * Set only by markAsReported while a failure exists; while true, getFailure returns null until
     * deauthorize clears it.
     */
    var reportedToAuthority : Boolean = false
        protected set

    companion object {
        private val log: Logger = LoggerFactory.getLogger(TamperDetectionServiceImpl::class.java, LOG_PREFIX)
        /**
         * getFailure cuts reasons with take, e.g. a 7000-character reason is returned as its first
         * 6000 characters.
         */
        private const val MAX_REASON_SIZE = 6000
    }

    override fun startUp() {
        // Daemon threads keep a still-running detection from holding the JVM open.
        val singleThreadPool = Executors.newSingleThreadExecutor(ThreadFactoryBuilder()
                .setNameFormat("TamperDetectionService-%d")
                .setDaemon(true)
                .build())
        // The future is stored before bus registration, so a ServiceReadyEvent delivered right
        // after registering finds it set and waits on it.
        future.set(singleThreadPool.submit(Callable<Unit> { performTamperDetection(false) }))
        eventBus.register(this)
        log.info("STARTED")
    }

    override fun shutDown() {
        eventBus.unregister(this)
        log.info("STOPPED")
    }

    override fun deauthorize() {
        // Logs only when a reported failure is being withdrawn; the flag is cleared in every case.
        if (reportedToAuthority && result.isFailure) {
            log.info("No longer reported to authority.")
        }
        reportedToAuthority = false
    }

    /**
     * Perform tamper detection again, with CRL revocation list.
     */
    @Subscribe
    fun handleServiceReady(event: ServiceReadyEvent) {
        log.debug("Handle ${event.javaClass.simpleName}")
        // Blocks the event-bus thread until the startup run ends, so the check below sees its
        // result.
        waitForInitialDetection()
        if (result.isFailure) {
            log.info("SKIP detection with certificate revocation list (CRL). Already failed.")
            return
        }
        // The revocation run overwrites result, so a revocation failure can follow an earlier
        // success and become reportable.
        performTamperDetection(/* ValidateCertRevocation= */ true)
    }

    /**
     * @return failure reason if not already reported, otherwise null
     */
    override fun getFailure(): String? {
        waitForInitialDetection()
        if (shouldSkipReporting()) {
            return null
        }
        // shouldSkipReporting returned false, so result is a failure here.
        val reason = result.asFailure().reason.take(MAX_REASON_SIZE)

        log.info("Reporting failure to the authority: $reason")
        return reason
    }

    /**
     * Mark reported to the authority
     */
    override fun markAsReported() {
        waitForInitialDetection()
        if (shouldSkipReporting()) {
            return
        }
        // Reached only for an unreported failure; calls on success leave the flag untouched.
        reportedToAuthority = true
        log.info("Failure reported to the authority")
    }


    /** Attempt to retrieve the result, blocks until ready. Wait for the initial asynchronous tamper detection **/
    protected fun waitForInitialDetection() {
        // Future.get blocks and rethrows a task exception wrapped in ExecutionException; the Unit
        // value is non-null, so checkNotNull trips only when startUp never set the future.
        checkNotNull(future.get()?.get()) { "Startup not called before handling ServiceReadyEvent." }
    }

    private fun shouldSkipReporting() = result.isSuccess || reportedToAuthority


    private fun performTamperDetection(validateCertRevocation: Boolean) {
        val sw = Stopwatch.createStarted()
        try {
            val appVersion = versionService.productVersion
            val buildNumber = versionService.buildNumber
            // For example, version 8.2.0 and build 15 give cpg-agent-code-signatures-8.2.0.15.jar.
            val fileName = "cpg-agent-code-signatures-$appVersion.$buildNumber.jar"
            log.info("Initiating Tamper Detection using CRL($validateCertRevocation) and $fileName...")

            val searchPathResult = locateSearchPath(fileName)
            if (searchPathResult.isFailure) {
                log.error("Could not determine search path")
                // A missing search path becomes the result directly and no validator is built.
                result = ValidationResult.failure(searchPathResult.asFailure())
                return
            }
            val searchPath = searchPathResult.asSuccess().payload
            val outcome: ValidationResult<Void> = try {
                val installationValidator = validatorFactory.create(
                        searchPath.toString(),
                        fileName,
                        validateCertRevocation)
                installationValidator.execute()
            } catch (ex: Exception) {
                val msg = "Error executing Installation Validation"
                log.error(msg, ex)
                ValidationResult.failure(ValidationResult.Failure.Stage.UNKNOWN, msg, ex)
            }

            result = outcome
        } finally {
            // Runs on every exit, including the early return above.
            log.info("Finished after $sw with result: $result")
        }
    }

    /**
     * @return Search path for Manifest jar (eg. ~/CPG42.app/Contents/Resources/lib). Affects the success or failure of
     * product tamper detection.
     */
    private fun locateSearchPath(filename: String): ValidationResult<Path> {
        val libProp = System.getProperty("java.library.path", "")
        if (libProp.isEmpty()) return ValidationResult.failure(ValidationResult.Failure.Stage.UNKNOWN, "Property 'java.library.path' is not set")
        // Both branches start from the parent of java.library.path: on Mac, /A/Contents/MacOS
        // gives /A/Contents/Resources/lib; elsewhere /opt/x/bin gives /opt/x/lib.
        val searchPath = if (SystemProperties.getOs() === Os.Macintosh) {
            Paths.get(libProp).parent?.resolve("Resources/lib")
        } else {
            Paths.get(libProp).parent?.resolve("lib")
        }
        // A library path without a parent leaves searchPath null and falls through to the failure
        // below.
        val filePath = searchPath?.resolve(filename)?.toAbsolutePath()
        if (filePath != null && fileUtil.exists(filePath)) {
            log.info("Using search path: {}", searchPath)
            // Returns the directory, not the jar; the validator receives the file name separately.
            return ValidationResult.success(searchPath)
        }
        return ValidationResult.failure(ValidationResult.Failure.Stage.UNKNOWN, "Expected search path does not exist: $searchPath/$filename")
    }
}
