/*
 * Runs backup data extraction for single file activity events on a dedicated low-priority
 * executor, while blocking file work gets its own single-thread executor. Both executors are built
 * lazily on first use through memoized suppliers. The public extract validates the event, wraps
 * the dependencies in a DataExtractionContext, builds a DataExtractor and then blocks until the
 * submitted task returns its result, turning failures into APPLICATION_ERROR and counting them in
 * the shared stats. shutDown raises a shutting-down flag first so that an unused backup executor
 * is not created, then stops both executors within a shared budget of about thirty seconds.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.alleviate.IProcessAlleviate;
import com.renrilin.concurrent.BlockingScheduledThreadPoolExecutor;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.engine.v3.datasession.DataSessionId;
import com.renrilin.engine.v3.fileactivity.BackupFileActivityEvent;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.log.MarkerFileLogger;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.service.AuthScope;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import static java.util.Objects.requireNonNull;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class DataExtractionService extends AbstractIdleService implements IAuthorizedService {

	private static final Logger log = LoggerFactory.getLogger(DataExtractionService.class, "V3E::");

	private final ILocalStorageService localStorageService;

	/**
	 * One stats instance per service is passed into every context this service builds, so counts
	 * from all events add up in one place.
	 */
	private final DataExtractionStats dataExtractionStats = new DataExtractionStats();
	private final VSSService vssService;
	private final V3EngineSettingsService engineSettingsService;
	private final IThrottlerInstance backupThrottlerInstance;
	private final FileUtilityService fileUtilityService = new FileUtilityService();
	/**
	 * Suppliers.memoize runs the factory at most once and caches its value, including a null
	 * returned during shutdown; after that extract keeps getting null and reports
	 * APPLICATION_ERROR.
	 */
	private final Supplier<ExecutorService> backupExecutorSupplier;
	private final Supplier<ExecutorService> backupFileBlockingExecutorSupplier;
	private final AtomicBoolean isServiceShuttingDown = new AtomicBoolean(false);

	@Inject
	public DataExtractionService(ILocalStorageService localStorageService,
								 VSSService vssService,
								 V3EngineSettingsService engineSettingsService,
								 IThrottlerService throttlerService) {
		log.debug("Constructed");
		this.localStorageService = localStorageService;
		this.vssService = requireNonNull(vssService);
		this.engineSettingsService = requireNonNull(engineSettingsService);
		this.backupThrottlerInstance = throttlerService.getBackupThrottlerInstance();

		this.backupExecutorSupplier = Suppliers.memoize(() -> createLowPriorityExecutorService("DataExtractionBackup"));
		// The thread name prefix is read from whichever thread first calls get, not from the
		// constructing thread: a first call from a thread named worker-3 gives threads named
		// worker-3-V3BackupFileBlocking-0.
		this.backupFileBlockingExecutorSupplier = Suppliers.memoize(() ->
			Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat(Thread.currentThread().getName() + "-V3BackupFileBlocking-%d")
			.setDaemon(true)
			.build()));
	}

	ExecutorService createLowPriorityExecutorService(String threadNamePrefix) {
		// Returns null once shutDown has set the flag; this keeps shutDown's own get call from
		// building a backup executor only to stop it.
		if (!isServiceShuttingDown.get()) {
			BlockingScheduledThreadPoolExecutor scheduledExecutor = new BlockingScheduledThreadPoolExecutor(1, 1, 1);
			// Keeps the core thread from timing out while idle, and the executor is registered as
			// low priority with the process-wide alleviation instance before it is handed out.
			scheduledExecutor.allowCoreThreadTimeOut(false);
			scheduledExecutor.setThreadFactory(new DataExtractionThreadFactory(threadNamePrefix));
			IProcessAlleviate.getInstance().registerLowPriorityExecutorService(scheduledExecutor);
			return scheduledExecutor;
		}
		log.debug("DataExtractionService is shutting down, unable to create executor service '{}'", threadNamePrefix);
		return null;
	}

	@Override
	public void startUp() {
		log.debug("STARTING");
		Stopwatch sw = Stopwatch.createStarted();

		// Startup does no executor work; the executors are built only when extract or shutDown
		// first asks for them.
		localStorageService.addDependentService(this);

		log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
	}

	private static class DataExtractionThreadFactory implements ThreadFactory {
		private final AtomicLong threadId = new AtomicLong(0);
		private final String threadNamePrefix;
		public DataExtractionThreadFactory(String threadNamePrefix) {
			this.threadNamePrefix = threadNamePrefix;
		}

		@Override
		public Thread newThread(@NotNull Runnable r) {
			Thread t = new Thread(r);
			// Names run prefix-0, prefix-1 and so on per factory, and daemon threads do not keep
			// the JVM alive if shutdown cannot stop them.
			t.setName(threadNamePrefix + '-' + threadId.getAndIncrement());
			t.setDaemon(true);

			return t;
		}
	}

	@Override
	public void shutDown() {
		log.debug("STOPPING");
		// The flag must be set before the suppliers are read below, otherwise a never-used backup
		// executor would be created here just to be shut down.
		isServiceShuttingDown.set(true);
		Stopwatch sw = Stopwatch.createStarted();
		// Both executors are told to shut down first so they wind down in parallel; a true return
		// means there was no executor to stop and no waiting is needed.
		boolean isBackupExecutorShutdown = asyncShutdownExecutor(backupExecutorSupplier.get());
		boolean isBackupFileBlockingExecutorShutdown = asyncShutdownExecutor(backupFileBlockingExecutorSupplier.get());

		if (!isBackupExecutorShutdown) {
			// The 30-second limit is a budget shared with the wait below, since the time elapsed
			// since STOPPING is subtracted each time.
			isBackupExecutorShutdown = awaitShutdownExecutor(backupExecutorSupplier.get(), sw.elapsed(TimeUnit.SECONDS), 30);
			if (!isBackupExecutorShutdown) {
				log.warn("Unable to shutdown data extraction backup executor");
			}
		}

		if (!isBackupFileBlockingExecutorShutdown) {
			isBackupFileBlockingExecutorShutdown = awaitShutdownExecutor(backupFileBlockingExecutorSupplier.get(), sw.elapsed(TimeUnit.SECONDS), 30);
			if (!isBackupFileBlockingExecutorShutdown) {
				log.warn("Unable to shutdown backup file blocking executor");
			}
		}

		log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
	}

	private boolean asyncShutdownExecutor(ExecutorService executor) {
		if (executor == null)
			return true;
		executor.shutdown();
		return false;
	}

	private boolean awaitShutdownExecutor(ExecutorService executor, long elapsedSecs, int maxSecsToWait) {
		if (executor == null)
			return true;
		try {
			long minSecsToWait = 1;
			// Waits whatever is left of the budget but at least one second: with 30 allowed and 12
			// elapsed it waits 18 seconds, and with 45 elapsed it still waits 1.
			long secsToWait = Math.max(maxSecsToWait - elapsedSecs, minSecsToWait);
			return executor.awaitTermination(secsToWait, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			log.warn("Executor interrupted during shutdown", e);
			return false;
		}
	}

	public DataPipeResult extract(DataSessionId dataSessionId,
								  BackupFileActivityEvent event,
								  PlanArchiveSpec planArchiveSpec,
								  IFileProcessingDelegate fileProcessingDelegate,
								  Control control,
								  @Nullable BackupSessionActiveStats activeStats) {
		// planArchiveSpec is not checked here, but a null one still fails with
		// NullPointerException when the context constructor runs; activeStats may be null and is
		// passed through as is.
		requireNonNull(event);
		requireNonNull(event.getFilePath());
		requireNonNull(fileProcessingDelegate);
		requireNonNull(control);

		ExecutorService backupExecutor = backupExecutorSupplier.get();
		if (backupExecutor == null) {
			log.debug("Backup executor is unavailable for dataSessionId={}", dataSessionId);
			return DataPipeResult.APPLICATION_ERROR;
		}

		// The engine settings service is passed where the context expects the open-files check, so
		// it serves as that check for every backup extraction.
		DataExtractionContext dataExtractionContext = DataExtractionContext.forBackup(
				backupFileBlockingExecutorSupplier.get(),
				planArchiveSpec,
				control,
				backupThrottlerInstance,
				vssService,
				engineSettingsService,
				fileProcessingDelegate,
				fileUtilityService,
				dataExtractionStats
		);

		// The fourth argument is true for every event except delete events.
		DataExtractor dataExtractor = new DataExtractor(
				fileUtilityService.newFile(event.getFilePath()),
				event.getFileType(),
				event.isExcluded(),
				!event.isDeletedEvent(),
				dataExtractionContext
		);

		// The file id is computed only for the marker-file debug log below and is not passed to
		// the extractor.
		FileId fileId = FileId.getFileId(dataSessionId.getPlanUid(), event.getFilePath());
		MarkerFileLogger.debug(event.getFilePath(),"Extracting (preservation) {}: {}='{}', fileId={}, lastMod={}",
				dataSessionId,
				event.getFileType(),
				event.getFilePath(),
				fileId,
				Time.getTimeString(event.getLastMod()));

		return extract(backupExecutor, dataSessionId.getPlanUid(), dataExtractor, activeStats);
	}

	@VisibleForTesting
	protected DataPipeResult extract(ExecutorService executorService, PlanUid planUid, IDataExtractor dataExtractor, BackupSessionActiveStats activeStats) {
		requireNonNull(dataExtractor);
		// The task counts exactly one error for either a non-SUCCESS result or an exception, and
		// it converts any exception into APPLICATION_ERROR so the future normally completes with a
		// value.
		Future<DataPipeResult> futureResult = executorService.submit(() -> {
			try {
				DataPipeResult result = dataExtractor.extract(planUid, activeStats);
				if (result != DataPipeResult.SUCCESS)
					dataExtractionStats.onExtractionError();
				return result;
			} catch (Exception e) {
				log.error("DataExtraction failed.", e);
				dataExtractionStats.onExtractionError();
				return DataPipeResult.APPLICATION_ERROR;
			}
		});


		try {
			// The caller's thread blocks here until the task finishes, so extraction is
			// synchronous for the caller even though it runs on the executor thread; an interrupt
			// or execution failure while waiting returns APPLICATION_ERROR without adding to the
			// error count.
			return futureResult.get();
		} catch (Exception e) {
			log.error("Failed waiting for data extraction", e);
			return DataPipeResult.APPLICATION_ERROR;
		}
	}
}
