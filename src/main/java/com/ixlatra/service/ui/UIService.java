/*
 * Keeps the local UI REST server running and under watch. startListening starts it through
 * UIController; if that fails, it schedules itself again after a configurable delay. Once the
 * server is up, a fixed-delay task pings the server's Ping endpoint over HTTPS. When a ping
 * throws, the code can optionally dump threads, then stops and restarts listening on the shared
 * executor. The listening flag, the current ping task and the interval in use are atomics because
 * these methods run both on callers' threads and on executor threads, and shutDown stops listening
 * with a broadcast to the UI.
 */
package com.ixlatra.service.ui;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.rest.requester.IRestRequester;
import com.renrilin.rest.requester.IRestRequesterBuilderFactory;
import com.renrilin.rest.requester.IRestResponse;
import com.renrilin.rest.requester.RestRequesterBuilder;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.settings.ISettingsProvider;
import com.renrilin.service.uiinfo.UIConnectionDetails;
import com.renrilin.service.uiinfo.UIInfoService;
import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.setting.TimeSetting;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Singleton;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

@Singleton
public class UIService extends AbstractIdleService implements IUniversalService {
	private static final Logger log = LoggerFactory.getLogger(UIService.class, "UI:: ");

	private final UIController uiController;
	private final ScheduledExecutorService scheduledExecutorService;

	@NotNull
	private final IRestRequesterBuilderFactory restRequesterFactory;
	@NotNull
	private final UIInfoService uiInfoService;
	private final IServiceLifecycle lifecycle;
	private final ISettingsProvider settingsProvider;
    // Indicates if we are listening
	private final AtomicBoolean listening = new AtomicBoolean(false);
	/**
	 * Holds the ping task so stopPing can cancel it; null when no ping is scheduled.
	 */
	private final AtomicReference<ScheduledFuture<?>> pingTask = new AtomicReference<>(null);
	/**
	 * The interval the current ping task was scheduled with, compared with the setting on each
	 * ping. Reading the static setting here works even though it is declared further down, because
	 * static fields are set up before any instance field.
	 */
	private final AtomicLong pingInterval = new AtomicLong(PING_FREQ_IN_SECONDS_SETTING.getDefaultValue());
	/**
	 * Memoized, so the requester and the UI address it captures are built once, on the first ping,
	 * and then reused for as long as this service exists.
	 */
	private final java.util.function.Supplier<IRestRequester> localServiceRestRequesterSupplier = Suppliers
			.memoize(this::buildLocalServiceRestRequester);

	/**
	 *  The number of seconds between Jetty listen restart attempts if the latest one failed to start.
	 */
	private static final TimeSetting LISTEN_RETRY_FREQ_IN_SECONDS_SETTING = new TimeSetting("device_ui_listen_retryFrequencyInSeconds", TimeUnit.SECONDS, 30L);
	/**
	 *  The number of seconds to wait to stop Jetty before interrupting it.
	 */
	private static final TimeSetting MAX_STOP_DURATION_IN_SECONDS_SETTING = new TimeSetting("device_ui_listen_maxStopDurationInSeconds", TimeUnit.SECONDS, 15L);
	/**
	 *  If true the local UI REST server is pinged periodically.
	 */
	private static final BooleanSetting PING_ENABLED_SETTING = new BooleanSetting("device_ui_ping_enabled", true);

	/**
	 *  If true a thread-dump is also captured if a PING operation fails.
	 */
	private static final BooleanSetting THREAD_DUMP_ON_PING_FAILURE_SETTING = new BooleanSetting("device_ui_ping_threadDumpOnFailure", false);
	/**
	 * The number of seconds between PING actions.
	 */
	private static final TimeSetting PING_FREQ_IN_SECONDS_SETTING = new TimeSetting("device_ui_ping_frequencyInSeconds", TimeUnit.SECONDS, 30L);

	@Inject
	public UIService(UIController uiController, ScheduledExecutorService scheduledExecutorService,
			@NotNull IRestRequesterBuilderFactory restRequesterFactory, @NotNull UIInfoService uiInfoService,
			IServiceLifecycle lifecycle, ISettingsProvider settingsProvider) {
		this.uiController = uiController;
		this.scheduledExecutorService = scheduledExecutorService;
		this.restRequesterFactory = restRequesterFactory;
		this.uiInfoService = uiInfoService;
		this.lifecycle = lifecycle;
		this.settingsProvider = settingsProvider;
	}

	@Override
	protected void startUp() throws Exception {
		// no-op
	}

	@Override
	protected void shutDown() throws Exception {
		// A broadcast stop shuts the server down at once, without the bounded async wait used for
		// restarts.
		stopListening(true);
	}

	/**
	 * Returns at once while the flag is set. On failure it schedules itself again after the retry
	 * setting (default 30 s), so retries go on until a start succeeds.
	 */
	public void startListening() {
		if (listening.get()) {
			log.trace("SKIP UI listening, already listening.");
			return;
		}

		try {
			uiController.startUIRestServer();
			// The flag is set only after the server has started, so a throwing start leaves it
			// false and the retry runs the whole start again.
			listening.set(true);
		}
		catch (Exception e) {
			String reasons = getCausedBysForLogging(e);
			// Read on every failure, so a changed setting applies to the next retry.
			long listenRetryFreqInSec = settingsProvider.getSettingsManager()
					.getGeneralSetting(LISTEN_RETRY_FREQ_IN_SECONDS_SETTING);
			log.warnWithDebugStack("Unable to start Jetty retry in {}s. Reasons: {}", e, listenRetryFreqInSec, reasons);
			log.warn("Unable to start Jetty retry", e);
			scheduledExecutorService.schedule(this::startListening, listenRetryFreqInSec, TimeUnit.SECONDS);
			return;
		}
		// Reached only on success. ping skips its work while the flag is false, so it has to be
		// set before pinging starts.
		startPing();
    }

	/**
	 * Does nothing when not listening. With broadcastShutdown the server stops synchronously and
	 * the UI is told. Otherwise the stop runs asynchronously and is waited on for at most the
	 * max-stop setting (default 15 s).
	 */
	public void stopListening(boolean broadcastShutdown) {
		if (!listening.get()) {
			return;	// not listening
		}
	    // The ping task is cancelled first, so it does not probe a server that is going down,
	    // fail, and queue another restart.
	    stopPing();
		// The normal shutdown way.
		if (broadcastShutdown) {
		    // Shutdown immediately and tell the UI.
		    uiController.stopUIRestServer(broadcastShutdown);
		    listening.set(false);
		    return;
		}

		// NON broadcast shutdown. Try to shutdown nicely but protect from hanging Jetty shutdown.
        Future<Boolean> stopTask = null;
		try {
		    stopTask = uiController.stopUIRestServerAsync(broadcastShutdown);
		    // MAX_STOP_DURATION_IN_SECONDS_SETTING setting defines the maximum time to wait before interrupting the stop attempt.
		    stopTask.get(settingsProvider.getSettingsManager()
                    .getGeneralSetting(MAX_STOP_DURATION_IN_SECONDS_SETTING), TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		    // Catching InterruptedException clears the thread's interrupt status, so it is set
		    // again here for callers further up.
		    Thread.currentThread().interrupt();
            log.warn("Interrupted while stopping Jetty. We will assume it was stopped.");
		} catch (ExecutionException e) {
			log.warn("Exception while attempting to stop Jetty. We will assume it was stopped", e.getCause());
		} catch (TimeoutException e) {
		    log.warn("Timeout waiting for Jetty to stop. Attempt to interrupt it.");
		    if (stopTask != null) {
		        // cancel(true) interrupts the thread running the stop. After that the whole
		        // service is restarted through the lifecycle rather than trying Jetty again.
		        stopTask.cancel(true);
		    }
		    log.info("RESTART SERVICE - Jetty is unable to stop listening (deadlocked). Interrupt and restart"
								+ "service since we won't be able to start Jetty after interrupting the stop.");
            lifecycle.restart();
		} finally {
		    // Every non-broadcast path, including a timeout or a failed stop, ends with the flag
		    // cleared, so the next startListening tries a fresh start.
		    listening.set(false);
		}
	}

    /**
     * Runs on the scheduled executor. It checks in this order: the enabled setting, the listening
     * flag, the interval, then the request. A status other than 200 is only logged, while an
     * exception starts the restart path.
     */
    private void ping() {
		// Bypass ping if settings say so.
		if (!settingsProvider.getSettingsManager()
                .getGeneralSetting(PING_ENABLED_SETTING)) {
			log.trace("SKIP PING, not enabled. Check {}.", PING_ENABLED_SETTING.getName());
			return;
		}

        if (!listening.get()) {
            log.trace("SKIP PING, not listening.");
            return;
        }

        try {
        	// If the frequency setting no longer matches the interval in use, the task is
        	// replaced. For example, a change from 30 to 60 leads to a new task whose first ping
        	// comes 60 s later.
        	checkPingInterval();
			// Sends a GET for Ping/ under the /v1 API prefix on the local UI address.
			IRestResponse response = localServiceRestRequesterSupplier.get().get("Ping/").execute();
			if (response.getStatus() == 200) {
				log.trace("PING passed.");
			} else {
				log.warn("PING FAILED with status {}", response.getStatus());
			}
        } catch (Exception e) {
			String reasons = getCausedBysForLogging(e);
			log.warnWithDebugStack("PING FAILED with {}", e, reasons);
			if (settingsProvider.getSettingsManager()
        			.getGeneralSetting(THREAD_DUMP_ON_PING_FAILURE_SETTING)) {
        		log.info("Failed to PING, dumping threads.");
				LoggerFactory.getCustomLogger().getThreadDumpLogger().dumpThreadsToComAndThreadLogs();
        	}
        	//Restart UI listening asynchronously
        	scheduledExecutorService.submit(() -> {
        		log.info("FAILURE TO PING - attempting to restart Jetty.");
        		stopListening(false);
        		startListening();
        	});
        }
    }

	/**
	 * Compares the configured frequency with the interval recorded by startPing; if they are
	 * equal, the running task is left alone.
	 */
	private void checkPingInterval() {
		long newFreq = settingsProvider.getSettingsManager()
				.getGeneralSetting(PING_FREQ_IN_SECONDS_SETTING);
		long oldFreq = pingInterval.get();
		if (oldFreq == newFreq) {
			return;
		}
		// stop ping and start ping again with new frequency
		stopPing();
		startPing();
	}

	/**
	 * Does nothing when pinging is disabled, so pingTask stays null and stopPing does nothing. The
	 * first ping comes one full period after scheduling. With a fixed delay, each wait is counted
	 * from the end of the previous ping, so pings never overlap.
	 */
	private void startPing() {
		// Bypass ping if settings say so.
		if (!settingsProvider.getSettingsManager()
                .getGeneralSetting(PING_ENABLED_SETTING)) {
			return;
		}

		long pingFrequency = settingsProvider.getSettingsManager()
				.getGeneralSetting(PING_FREQ_IN_SECONDS_SETTING);
		ScheduledFuture<?> task = scheduledExecutorService.scheduleWithFixedDelay(this::ping,
				pingFrequency, pingFrequency, PING_FREQ_IN_SECONDS_SETTING.getTargetTimeUnit());
		pingTask.set(task);
		// Recorded so checkPingInterval can notice a later change to the setting.
		pingInterval.set(pingFrequency);
		log.info("Start PING every {} {}", pingFrequency, PING_FREQ_IN_SECONDS_SETTING.getTargetTimeUnit());
	}

	/**
	 * Cancels with interruption and clears the reference; with no task scheduled it does nothing.
	 */
	private void stopPing() {
		ScheduledFuture<?> task = pingTask.get();
		if (task == null) {
			return;
		}
		log.info("Stop PING");
		task.cancel(true);
		pingTask.set(null);
	}

	private IRestRequester buildLocalServiceRestRequester() {
		UIConnectionDetails connectionDetails = uiInfoService.getUIConnectionDetails();
		String url = String.format("https://%s:%s", connectionDetails.getAddress(), connectionDetails.getPort());
		RestRequesterBuilder restRequesterBuilder = restRequesterFactory.newBuilder()
				.urlPrefix(url)
				.apiPrefix("/v1")
				.doNotVerifySsl()
				.skipDefaultBasicAuth();
		log.trace("PING with {}", url);
		return restRequesterBuilder.build();

	}

	/**
	 * Turns the cause chain into one line, outermost first. For example, an IOException caused by
	 * a ConnectException gives "java.io.IOException: a, Caused by: java.net.ConnectException: b".
	 */
	private static String getCausedBysForLogging(Throwable throwable) {

		return Throwables.getCausalChain(throwable).stream()
				.map(Throwable::toString)
				.collect(Collectors.joining(", Caused by: "));
	}

	/**
	 * Broadcasts through the controller whether or not the listening flag is set.
	 */
	public void send(IMessage message) {
        uiController.sendBroadcast(message);
    }
}
