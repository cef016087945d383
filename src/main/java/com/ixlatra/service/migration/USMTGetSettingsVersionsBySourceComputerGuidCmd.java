/*
 * Collects the backed-up versions of migration files for one source computer from all its
 * connected destinations, and turns the newest into restore descriptions. exec picks the social
 * network's target usages whose source GUID matches, resolves a data key, then queries the search
 * service once per backup set through addFileVersionSet. That method records which target and
 * backup set returned each file id, and merges new versions into one shared set. The merged set
 * goes through migrationUtilService.updateLastModified, and createResponse sorts it newest first,
 * caps it at MAX_NUMBER_OF_VERSIONS and attaches a target and backup set to each entry. The
 * success flag is instance state that addFileVersionSet sets and exec reads; it is never reset.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.TargetComputerUsagePlan;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.ui.http.rest.UsmtRestoreJobInfo;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryDataBuilder;
import com.renrilin.core.CommandException;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ApiClientCmd;
import com.renrilin.service.IClientRuntime;
import com.renrilin.service.app.SearchFileVersionsService;
import com.renrilin.service.datakey.ArchiveDataKeys;
import com.renrilin.service.datakey.ArchiveDataKeysGetCmd;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class USMTGetSettingsVersionsBySourceComputerGuidCmd
        extends ApiClientCmd<List<USMTGetSettingsVersionsBySourceComputerGuidCmd.SettingsVersionContent>> {

    @Inject
    private IClientRuntime runtime;

    @Inject
    private IServiceModel model;

    @Inject
    private SearchFileVersionsService searchService;

    @Inject
    private MigrationUtilService migrationUtilService;

    private static final Logger log = LoggerFactory.getLogger(USMTGetSettingsVersionsBySourceComputerGuidCmd.class, "USMT:: ");

    /**
     * Caps the list createResponse returns; with 14 merged versions, only the 10 newest are kept.
     */
    protected static final int MAX_NUMBER_OF_VERSIONS = 10;

    private static final long TIME_STAMP = 0L; // get all versions from time 0 to present
    private static final boolean INC_DELETED = true;

    private static final FileId BATCH_LAST_FILEID = null;
    private static final int BATCH_SIZE = 50;

    private static final boolean COMPARE_FILE_NAME_ONLY = false;

    private static final FileId FILE_ID = FileId.NULL_ID;

    private final long sourceComputerGuid;

    /**
     * May be null, in which case exec uses the key returned by ArchiveDataKeysGetCmd.
     */
    private final IArchiveKey dataKey;

    /**
     * Set only by addFileVersionSet, after a search returns query data without an error. exec
     * throws if it is still false after all targets, so one good search among several failed ones
     * is enough.
     */
    private boolean hasSuccessfullySearchedATargetForFileVersions = false;

    public USMTGetSettingsVersionsBySourceComputerGuidCmd(long sourceComputerGuid, IArchiveKey dataKey) {
        this.sourceComputerGuid = sourceComputerGuid;
        this.dataKey = dataKey;
    }

    @Override
    public List<SettingsVersionContent> exec() {
        /* Build a list of TargetComputerUsages for the source computer defined by sourceComputerGuid */
        SocialNetworkModel socialNetwork = model.getSocialNetworkModel();
        List<TargetComputerUsage> targetComputerUsagesForSourceComputer = new ArrayList<>();

        for (TargetComputerUsage usage : socialNetwork.getTargetComputerUsages()) {
            if (usage.getSourceGuid() == sourceComputerGuid) {
                targetComputerUsagesForSourceComputer.add(usage);
                log.debug("Found TargetComputerUsage for sourceComputerGuid = {}. TargetComputer = {}", sourceComputerGuid,
                        socialNetwork.getComputer(usage.getTargetGuid()).toString());
            }
        }
        // No matching usage at all gives NOT_USING_ANY_DESTINATIONS, which is kept apart from the
        // offline case checked after the loop.
        if (targetComputerUsagesForSourceComputer.isEmpty()) {
            throw new CommandException(CPErrors.Migration.NOT_USING_ANY_DESTINATIONS,
                    "The provided source computer is not using any destinations. sourceComputerGuid = {}", sourceComputerGuid);
        }

        // Get the data key.
        final ArchiveDataKeys keys = runtime.run(new ArchiveDataKeysGetCmd());
        // A key passed to the constructor wins, but ArchiveDataKeysGetCmd still runs on the line
        // above either way.
        final IArchiveKey dataKey = (this.dataKey != null) ? this.dataKey : keys.getDataKey();
        if (dataKey == null) {
            throw new CommandException(CPErrors.PrivatePasswordValidation.NO_DATA_KEY_FOUND,
                    "Missing data key. Tier 2 or Tier 3 key must be provided.");
        }

        // Accumulates versions from every target and backup set; mergeFileVersionSets drops
        // repeats of the same checksum and path.
        FileVersionSet fileVersionSet = new FileVersionSet();
        // only used to translate the fileVersion data into a more sensible return type.
        Map<FileId, Set<TargetBackupSetPair>> fileIdToSourceMap = new HashMap<FileId, Set<TargetBackupSetPair>>();
        boolean hasAConnectedDestination = false;

        /* for each target computer, for each backupset search the backupset for the mig */
        for (TargetComputerUsage targetComputerUsage : targetComputerUsagesForSourceComputer) {
            final long targetGuid = targetComputerUsage.getTargetGuid();
            // Offline targets are skipped without a query; if every target is offline,
            // hasAConnectedDestination stays false and exec throws NO_ONLINE_DESTINATIONS.
            if (!socialNetwork.getComputer(targetGuid).isConnected()) {
                continue;
            }
            hasAConnectedDestination = true;

            // One builder per target, reused for each of its backup sets; every branch below sets
            // backupSetId before build, which addFileVersionSet requires.
            BackupQueryDataBuilder backupQueryDataBuilder =
                    BackupQueryData.builder(sourceComputerGuid, targetGuid, FILE_ID).timestamp(TIME_STAMP)
                            .includeDeletes(INC_DELETED).batch(BATCH_LAST_FILEID, BATCH_SIZE);

            /* If archive v1, send the search service a backup query data for archive v1 backup set*/
            ArchiveType archiveType = targetComputerUsage.getArchiveType();
            // A V1 archive always has the single backup set id 1. A V3 archive gets one query per
            // plan that has a backup set id. Any other type counts as connected but leaves the
            // success flag unset, so a source whose only online targets are unsupported ends in
            // the generic search error.
            if (archiveType == ArchiveType.ARCHIVE_V1) {
                BackupQueryData backupQueryData = backupQueryDataBuilder.backupSetId(1L).build();
                addFileVersionSet(dataKey, targetGuid, backupQueryData, fileIdToSourceMap, fileVersionSet);
            } else if (archiveType == ArchiveType.ARCHIVE_V3) {
                /* for each backup set, send the search service a backup query data */
                for (TargetComputerUsagePlan plan : targetComputerUsage.getPlans()) {
                    Optional<BackupSetId> maybeBackupSetId = plan.getBackupSetId();
                    if (maybeBackupSetId.isEmpty()) {
                        continue;
                    }
                    BackupQueryData backupQueryData =
                            backupQueryDataBuilder.backupSetId(maybeBackupSetId.get().asPrimitive()).build();
                    addFileVersionSet(dataKey, targetGuid, backupQueryData, fileIdToSourceMap, fileVersionSet);
                }
            } else {
                log.debug("Archive not supported, skipping. targetGuid={} archiveType={}", targetGuid, archiveType);
            }
        }
        // Checked before the search flag, so a source whose destinations are all offline gets
        // NO_ONLINE_DESTINATIONS rather than the generic search error.
        if (!hasAConnectedDestination) {
            throw new CommandException(CPErrors.Migration.NO_ONLINE_DESTINATIONS,
                    "The provided source computer was not able to connect to any destinations. sourceComputerGuid = {}",
                    sourceComputerGuid);
        }
        if (!hasSuccessfullySearchedATargetForFileVersions) {
            throw new CommandException(
                    "Error searching for USMT file versions in all targetComputerUsages for sourceComputerGuid = {}",
                    sourceComputerGuid);
        }
        // The set returned by updateLastModified, not the accumulated one, is what gets sorted and
        // returned. An empty result is only logged, and the caller gets an empty list.
        FileVersionSet updatedFileVersionSet = migrationUtilService.updateLastModified(fileVersionSet);
        if (updatedFileVersionSet.getFileVersions().isEmpty()) {
            log.info("USMT is not available for the current system. No USMT.mig file versions were found for the supplied sourceComputerGuid: {}.",
                    sourceComputerGuid);
        }
        return createResponse(updatedFileVersionSet, fileIdToSourceMap);
    }

    /**
     * Runs one search for one backup set. A null result, missing query data or a reported error
     * makes it return without setting the success flag. A successful search with no matches still
     * sets the flag.
     */
    private void addFileVersionSet(final IArchiveKey dataKey, final long targetGuid, BackupQueryData backupQueryData,
            Map<FileId, Set<TargetBackupSetPair>> fileIdToSourceMap, FileVersionSet fileVersionSetToReturn) {
        final BackupSetId newBackupSetId = backupQueryData.getBackupSetId().orElseThrow(
                () -> new CommandException("No backupSetId provided. backupQueryData={}", backupQueryData));
        SearchFileVersionsResultMessage fileVersionResult =
                searchService.syncSearchFileVersions(backupQueryData,
                        migrationUtilService.getMigrationFileSearchRegexFor5UI(), COMPARE_FILE_NAME_ONLY, dataKey);
        if (fileVersionResult == null || fileVersionResult.getBackupQueryData() == null) {
            log.debug("Error occurred while searching for USMT file versions. BackupQueryData is missing. targetGuid = {}",
                    targetGuid);
            return;
        } else if (fileVersionResult.getBackupQueryData().hasError()) {
            log.debug("Error occurred while searching for USMT file versions. error = {}, targetGuid = {}",
                    fileVersionResult.getBackupQueryData().getErrorCode(), targetGuid);
            return;
        }
        hasSuccessfullySearchedATargetForFileVersions = true;
        FileVersionSet fileVersionSet = fileVersionResult.getFileVersionSet();
        if (fileVersionSet != null && !fileVersionSet.getFileVersions().isEmpty()) {
            // One pair object is created per search call and shared by every file id that search
            // returned.
            TargetBackupSetPair pair = new TargetBackupSetPair(targetGuid, newBackupSetId);
            for (FileVersion fileVersion : fileVersionSet.getFileVersions()) {
                // add the file version to the map for description
                FileId fileId = fileVersion.getFileId();
                // Every returned version is registered here, including ones the merge below
                // discards as repeats, so a file id's set can hold pairs from several targets or
                // backup sets.
                if (!fileIdToSourceMap.containsKey(fileId)) {
                    fileIdToSourceMap.put(fileId, new HashSet<TargetBackupSetPair>());
                }
                Set<TargetBackupSetPair> targetBackupSetPairs = fileIdToSourceMap.get(fileId);
                targetBackupSetPairs.add(pair);
            }

            mergeFileVersionSets(fileVersionSetToReturn, fileVersionSet);
        } else {
            log.debug(
                    "No USMT.mig file versions were found for sourceComputerGuid = {}, in the targetComputer with guid = {}",
                    sourceComputerGuid, targetGuid);
        }
    }

    /**
     * Keeps a new version only when no existing version has both an equal source checksum
     * (compareTo is 0) and an equal source path. Each new version is checked against the whole
     * existing list.
     */
    @VisibleForTesting
    protected void mergeFileVersionSets(FileVersionSet existingFileVersionSet, FileVersionSet newBatchOfFileVersions) {
        List<FileVersion> existingFileVersions = existingFileVersionSet.getFileVersions();
        for (FileVersion newFileVersion : newBatchOfFileVersions.getFileVersions()) {
            boolean addNewVersion = true;
            for (FileVersion existingFileVersion : existingFileVersions) {
                if ((existingFileVersion.getVersion().getSourceChecksum().compareTo(
                        newFileVersion.getVersion().getSourceChecksum()) == 0)
                        && existingFileVersion.getBackupFile().getSourcePath().equals(
                        newFileVersion.getBackupFile().getSourcePath())) {
                    addNewVersion = false;
                    break;
                }
            }
            if (addNewVersion) {
                existingFileVersionSet.add(newFileVersion);
            }
        }
    }

    /**
     * Sorts newest first, then cuts the list to MAX_NUMBER_OF_VERSIONS by clearing its tail. For
     * example, with 12 versions, subList(10, 12).clear() leaves 10.
     */
    protected List<SettingsVersionContent> createResponse(FileVersionSet fileVersionSet,
            Map<FileId, Set<TargetBackupSetPair>> fileIdToSourceMap) {
        List<FileVersion> sortedFileVersions = sortFileVersionsByLastModified(fileVersionSet);

        if (sortedFileVersions.size() > MAX_NUMBER_OF_VERSIONS) {
            sortedFileVersions.subList(MAX_NUMBER_OF_VERSIONS, sortedFileVersions.size()).clear();
        }
        List<SettingsVersionContent> settingsVersionContents = new ArrayList<>();
        for (FileVersion fileVersion : sortedFileVersions) {
            FileId fileId = fileVersion.getFileId();
            // addFileVersionSet registers a file id before merging that version, so versions that
            // reach this point through exec have an entry.
            if (!fileIdToSourceMap.containsKey(fileId)) {
                throw new CommandException(
                        "No target-backupSet pair was found for the provided fileVersion. This should never happen. fileVersion={} fileIdToSourceMap={}",
                        fileVersion.toString(), fileIdToSourceMap);
            }
            /* A single file can exist on multiple targets. For simplicity we simply choose the first target that
               the file exists on */
            TargetBackupSetPair pair = fileIdToSourceMap.get(fileId).iterator().next();
            // The set is a HashSet, so the pair picked by iterator().next() follows hash order,
            // not the order in which targets were searched.
            settingsVersionContents.add(new SettingsVersionContent(new UsmtRestoreJobInfo(fileVersion.getRestorePath(),
                    pair.getTarget(), fileVersion.getVersion().getSourceLength(),
                    pair.getBackupSetId().asPrimitive()), fileVersion.getVersion().getSourceLastModified()));
        }
        return settingsVersionContents;
    }

    /**
     * Sorts the list returned by getFileVersions in place, in descending order of source
     * last-modified time. For example, times 100 and 200 come out as 200 then 100.
     */
    private List<FileVersion> sortFileVersionsByLastModified(FileVersionSet fileVersionSet) {
        List<FileVersion> sortedFileVersions = fileVersionSet.getFileVersions();
        sortedFileVersions.sort((fv1, fv2) -> Long.compare(fv2.getVersion().getSourceLastModified(),
                fv1.getVersion().getSourceLastModified()));
        return sortedFileVersions;
    }

    /**
     * Pairs a restore job description with the source last-modified time. The time is formatted
     * once, at construction, using the JVM's default time zone; the pattern puts the milliseconds
     * after a colon.
     */
    public static final class SettingsVersionContent {
        String sourceLastModified;
        private final UsmtRestoreJobInfo restoreJobInfo;

        public SettingsVersionContent(UsmtRestoreJobInfo restoreJobInfo, long sourceLastModified) {
            this.sourceLastModified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(sourceLastModified);
            this.restoreJobInfo = restoreJobInfo;
        }

        public String getSourceLastModified() {
            return sourceLastModified;
        }
    }

    /**
     * Records where a file version was found. equals and hashCode are not overridden, so a HashSet
     * of these compares them by identity.
     */
    static class TargetBackupSetPair {
        private final Long target;
        private final BackupSetId backupSetId;

        public TargetBackupSetPair(Long target, BackupSetId backupSetId) {
            this.target = target;
            this.backupSetId = backupSetId;
        }

        public Long getTarget() {
            return target;
        }

        public BackupSetId getBackupSetId() {
            return backupSetId;
        }
    }

}
