/*
 * Bundles everything one data-extraction run needs into one immutable holder: the executor for
 * blocking file work, the plan's archive spec, run control, throttler, VSS service, open-files
 * check, file-processing delegate, file utilities and shared stats. The service builds one per
 * extracted event through forBackup and hands it to a DataExtractor. Block extractors created from
 * a context receive that same instance, so they all share one set of dependencies and one stats
 * object.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.input.IOpenFilesCheckByPlan;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.vss.VSSService;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.throttle.IThrottlerInstance;

import java.util.concurrent.ExecutorService;

import static com.google.common.base.Preconditions.checkNotNull;

public class DataExtractionContext {

	private final ExecutorService fileBlockingExecutorService;
	private final PlanArchiveSpec planArchiveSpec;
	private final Control control;
	private final IThrottlerInstance throttler;
	private final VSSService vssService;
	private final IOpenFilesCheckByPlan openFilesCheckByPlan;
	private final IFileProcessingDelegate fileProcessingDelegate;
	private final FileUtilityService fileUtilityService;
	private final DataExtractionStats dataExtractionStats;

	public DataExtractionContext(ExecutorService fileBlockingExecutorService,
								 PlanArchiveSpec planArchiveSpec,
								 Control control,
								 IThrottlerInstance throttler,
								 VSSService vssService,
								 IOpenFilesCheckByPlan openFilesCheckByPlan,
								 IFileProcessingDelegate fileProcessingDelegate,
								 FileUtilityService fileUtilityService,
								 DataExtractionStats dataExtractionStats) {
		// Every dependency is required: checkNotNull throws NullPointerException at construction,
		// so a context that exists never holds a null and its getters need no null checks.
		this.fileBlockingExecutorService = checkNotNull(fileBlockingExecutorService);
		this.planArchiveSpec = checkNotNull(planArchiveSpec);
		this.control = checkNotNull(control);
		this.throttler = checkNotNull(throttler);
		this.vssService = checkNotNull(vssService);
		this.openFilesCheckByPlan = checkNotNull(openFilesCheckByPlan);
		this.fileProcessingDelegate = checkNotNull(fileProcessingDelegate);
		this.fileUtilityService = checkNotNull(fileUtilityService);
		this.dataExtractionStats = checkNotNull(dataExtractionStats);
	}

	/**
	 * Takes the same arguments as the constructor and adds nothing else, so the null checks and
	 * field assignment all happen there; the service calls this once per extracted event.
	 */
	public static DataExtractionContext forBackup(ExecutorService fileBlockingExecutorService,
												  PlanArchiveSpec planArchiveSpec,
												  Control control,
												  IThrottlerInstance throttler,
												  VSSService vssService,
												  IOpenFilesCheckByPlan openFilesCheckByPlan,
												  IFileProcessingDelegate fileProcessingDelegate,
												  FileUtilityService fileUtilityService,
												  DataExtractionStats dataExtractionStats) {
		return new DataExtractionContext(fileBlockingExecutorService,
				planArchiveSpec,
				control,
				throttler,
				vssService,
				openFilesCheckByPlan,
				fileProcessingDelegate,
				fileUtilityService,
				dataExtractionStats);
	}

	public ExecutorService getFileBlockingExecutorService() {
		return this.fileBlockingExecutorService;
	}

	public PlanArchiveSpec getPlanArchiveSpec() {
		return this.planArchiveSpec;
	}

	/**
	 * Both switches below return true for every context no matter how it was built, so code that
	 * branches on them always takes the encrypted-path and block-extraction route.
	 */
	public boolean shouldGetEncryptedPath() {
		return true;
	}

	public boolean shouldExtractBlockData()	{
		return true;
	}

	public IFileProcessingDelegate getFileProcessingDelegate() {
		return fileProcessingDelegate;
	}

	public DataExtractionStats getDataExtractionStats() {
		return dataExtractionStats;
	}

	public IOpenFilesCheckByPlan getOpenFilesCheckByPlan() {
		return openFilesCheckByPlan;
	}

	public VSSService getVssService() {
		return vssService;
	}

	public Control getControl() {
		return control;
	}

	public IThrottlerInstance getThrottlerInstance() {
		return throttler;
	}

	public FileUtilityService getFileUtilityService() {
		return fileUtilityService;
	}

	/* creates a new BlockExtractor for the given handler using this context */
	public BlockExtractor getNewBlockExtractor(DataExtractor.DataExtractorRabinBlockHandler blockHandler) {
		// Each call returns a fresh extractor for the given handler, but every extractor made from
		// this context shares it, and with it the same stats object and executors.
		return new BlockExtractor(blockHandler, this);
	}

}
