/*
 * Walks a directory tree, reports each selected directory and file to the change publisher, and
 * counts directories, files and bytes. Every visit first checks whether the thread is interrupted,
 * throwing ScanInterruptedException to end the walk, and otherwise waits on the backup throttler.
 * A directory's subtree is skipped when the settings service deselects it, when it is a symbolic
 * link or a special entry not allowed by shouldTraversePath, or when its file stat marks it
 * offline. In visitFile and preVisitDirectory, counters grow only for paths whose interest
 * includes this visitor's plan, or for every selected path when there is no plan. The counters can
 * be seeded from, and read back as, PersistedScanStats.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.engine.v3.fileactivity.V3FileChangePublisher;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.PathV3;
import com.renrilin.jna.win32.ReparsePointType;
import com.renrilin.jna.win32.ReparsePointUtility;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.scan.IFileWalker;
import com.renrilin.scan.ScanInterruptedException;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.IThrottlerService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

/**
 * File visitor that walks a tree of Files to discover Individual Files and Directories
 * 
 */
public class FileScanningVisitor
	implements IFileWalker.ICountingVisitor<Path> {

	private static final Logger log = LoggerFactory.getLogger(FileScanningVisitor.class, "V3E::");

	private final V3EngineSettingsService settingsService;
	private final FileUtilityService fileUtilityService;
	private final V3FileChangePublisher publisher;
	private final Optional<PlanUid> planUid;
	private final ReparsePointUtility reparsePointUtility;
	private final IThrottlerInstance throttler;
	/**
	 * Plain fields, changed without locking by the visit callbacks.
	 */
	private long numFilesScanned;
	private long numDirsWalked;
	private long numBytesScanned;

	FileScanningVisitor(final V3EngineSettingsService settingsService,
	    final FileUtilityService fileUtilityService,
	    final V3FileChangePublisher publisher,
	    final Optional<PlanUid> planUid,
	    final ReparsePointUtility reparsePointUtility,
	    final IThrottlerService throttlerService) {
		super();

		this.fileUtilityService = fileUtilityService;
		this.settingsService = settingsService;
		this.publisher = publisher;
		this.planUid = planUid;
		// numBytesScanned is not set here, so it starts at the default of 0.
		this.numFilesScanned = 0;
		this.numDirsWalked = 0;
		this.reparsePointUtility = reparsePointUtility;

		// The throttler is fetched once, so every visit waits on the same instance.
		this.throttler = throttlerService.getBackupThrottlerInstance();
	}

	@Override
	public long getNumFilesScanned() {
		return this.numFilesScanned;
	}

	@Override
	public long getNumDirsWalked() {
		return this.numDirsWalked;
	}

	@Override
	public long getNumBytesScanned() {
		return this.numBytesScanned;
	}

	/**
	 * Replaces all three counters. Calling this partway through a walk discards the counts made so
	 * far.
	 */
	public void setPersistedScanStats(PersistedScanStats pss) {
		this.numDirsWalked = pss.getNumDirsWalked();
		this.numFilesScanned = pss.getNumFilesScanned();
		this.numBytesScanned = pss.getNumBytesScanned();
	}

	/**
	 * The constructor arguments go in the order files, directories, bytes.
	 */
	public PersistedScanStats getPersistedScanStats() {
		return new PersistedScanStats(this.numFilesScanned, this.numDirsWalked, this.numBytesScanned);
	}

	@Override
	public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
	    throws IOException {
		// stop if interrupted, otherwise delay to match the throttle requirements
		stopIfInterruptedOrElseThrottle(dir);
		final File file = dir.toFile();
		final PathV3 c42Path = new PathV3(file, true);
		// Interest is looked up for this path together with the visitor's plan, if it has one.
		// Selection is checked first, so a deselected directory skips its whole subtree and
		// nothing beneath it is published or counted.
		final V3EngineSettingsService.PathInterestInfo pathInterestInfo = this.settingsService.getInterestedPlans(c42Path, this.planUid);
		if (!pathInterestInfo.selected) {
			log.debug("Scan skipping a deselected path: {}", dir);
			return FileVisitResult.SKIP_SUBTREE;
		}
		// Do not follow symlinks or reparse points (non-hard links)
		if (!shouldTraversePath(attrs, dir, file)) {
			log.debug("Scan is not following special directory types: {}", dir);
			return FileVisitResult.SKIP_SUBTREE;
		}
		// Do not follow offline (stub) directories
		if (this.fileUtilityService.getFileStat(file).isOfflineFile()) {
			log.debug("Scan is not following offline directory stub found at path: {}", dir);
			return FileVisitResult.SKIP_SUBTREE;
		}
		log.debug("Scan visiting directory: {}", dir);
		// The directory is published even when it does not count toward this plan's stats.
		this.publisher.fileScanned(dir.toString(), true, this.planUid, Optional.of(pathInterestInfo));
		if (shouldUpdateStats(pathInterestInfo, this.planUid)) {
			this.numDirsWalked++;
		}
		// On Linux each walked directory is also passed to watchDirectory. Skipped subtrees never
		// reach this line.
		if (SystemProperties.isOs(Os.Linux)) {
			this.publisher.watchDirectory(file);
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Returns true for ordinary directories. A symbolic link is never traversed. An entry flagged
	 * isOther is traversed only on Windows, and only when its reparse type is NOT_A_REPARSE_POINT
	 * or OTHER; any other reparse type, or any isOther entry on other systems, returns false.
	 */
	private boolean shouldTraversePath(final BasicFileAttributes attrs, final Path dir, final File file) {
		if (attrs.isOther() || attrs.isSymbolicLink()) {
			if (attrs.isOther() && SystemProperties.isOs(Os.Windows)) {
				ReparsePointType type = this.reparsePointUtility.getReparsePointType(file);
				// Do follow file with reparse point type "NOT_A_REPARSE_POINT" or "OTHER".
				if (ReparsePointType.NOT_A_REPARSE_POINT.equals(type) || ReparsePointType.OTHER.equals(type)) {
					log.debug("Scan entering directory={} identified as reparse point type={}", dir, type);
					return true;
				}
			}
			log.debug("Scan is not following special directory types: {}", dir);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
		stopIfInterruptedOrElseThrottle(file);

		final PathV3 c42Path = new PathV3(file.toFile(), false);
		final V3EngineSettingsService.PathInterestInfo pathInterestInfo = this.settingsService.getInterestedPlans(c42Path, this.planUid);
		// A deselected file returns CONTINUE, so its siblings are still visited.
		if (!pathInterestInfo.selected) {
			log.debug("Scan skipping a deselected path: {}", file);
			return FileVisitResult.CONTINUE;
		}
		// Publish this event even if we don't subsequently update our stats
		this.publisher.fileScanned(file.toString(), false, this.planUid, Optional.of(pathInterestInfo));
		if (shouldUpdateStats(pathInterestInfo, this.planUid)) {
			this.numFilesScanned++;
			// Only positive sizes are added, so a zero size leaves the byte total unchanged.
			if (attrs.size() > 0) {
				this.numBytesScanned += attrs.size();
			}

			// Logs progress each time the counted files reach a multiple of 10000, for example at
			// 10000 and 20000. Files that do not count toward the plan do not advance this.
			if ((this.numFilesScanned % 10000) == 0) {
				log.info("... scanning file system. planUid={}, numFiles={}, numBytes={}, currentPath={}", this.planUid,
				    this.numFilesScanned, this.numBytesScanned, c42Path);
			}
		}
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Swallows visit failures so the traversal continues: i.e. file is already gone or file is a symbolic link or
	 * other special file type.
	 * 
	 */
	@Override
	public FileVisitResult visitFileFailed(final Path file, final IOException e) throws IOException {
		// Attributes are read without following links, so a broken or special link can be told
		// apart from other failures.
		try {
			final BasicFileAttributes attrs =
			    this.fileUtilityService.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			/*
			 * File is a symbolic link or an other (unknown) file type
			 */
			if (attrs.isSymbolicLink() || attrs.isOther()) {
				this.publisher.fileScanned(file.toString(), false, this.planUid, Optional.empty()); // pass an empty
				// pathInterestInfo
				// because we
				// didn't find it
				this.numFilesScanned++;
				return FileVisitResult.CONTINUE;
			}

			log.info("Scan file failed to visit file. file={}, visitError={}", file, e.toString());
		} catch (NoSuchFileException ioe) {
			log.info("Scan file failed because file no longer exists. file={}", file);

		} catch (final IOException ioe) {
			log.info("Scan file failed to visit file. file={}, visitError={}, readAttributesError={}", file, e.toString(), ioe.getMessage());
		}

		/*
		 * Swallow the exception and continue to the next file so that traversal does not stop.
		 */
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Any error passed in for the directory is ignored, and the walk goes on.
	 */
	@Override
	public FileVisitResult postVisitDirectory(final Path dir, final IOException e) {
		return FileVisitResult.CONTINUE;
	}

	/**
	 * isInterrupted leaves the thread's interrupt flag set, so later checks still see it after the
	 * exception is thrown.
	 */
	private void stopIfInterruptedOrElseThrottle(final Path currentPath) throws ScanInterruptedException {
		if (Thread.currentThread().isInterrupted()) {
			final ScanInterruptedException scanInterruptedException = new ScanInterruptedException(currentPath.toString());
			throw scanInterruptedException;
		}
		this.throttler.throttle(false);
	}

	/**
	 * With no plan, every selected path counts. Otherwise the path counts only if the plan is
	 * among its interested plans; for example, plan P against allInterestedPlans {Q} gives false.
	 */
	boolean shouldUpdateStats(final V3EngineSettingsService.PathInterestInfo pathInterestInfo,
	    final Optional<PlanUid> planUid) {
		if (planUid.isEmpty()) {
			return true;
		} else {
			return pathInterestInfo.allInterestedPlans.contains(planUid.get());
		}
	}

}
