/*
 * Request for starting a client restore: the fields arrive populated, and createRestoreJob turns
 * them into a RestoreJob. Along the way it reads the write-permission and restore-order settings,
 * builds an archive key from the raw data key when one is given, and looks up the target
 * computer's node GUID. It then groups the requested paths into restore groups by backup set and
 * timestamp. When the restore tool is in use, restoreId must already be set; otherwise the job
 * generates its own id and the message is updated with it.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.http.BadRequestException;
import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.handler.restoretool.IRestoreToolService;
import com.renrilin.backup.restore.ClientRestoreSubType;
import com.renrilin.backup.restore.FilePermissionsRestoreStrategy;
import com.renrilin.backup.restore.FileRestoreOrderStrategy;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreType;
import com.renrilin.engine.v3.command.GetPlanUidForBackupSetIdCmd;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.IMessagingSettingProvider;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.service.restoretool.RestoreToolService;
import com.renrilin.setting.SettingDefinition;
import com.renrilin.utils.Pair;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Informs the service that a restore has been requested
 * Requires restoreId from the RestoreCheckRequest API
 */
@ResponseType(AddRestoreResponseMessage.class)
public class AddRestoreMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {

    static final Logger log = LoggerFactory.getLogger(AddRestoreMessage.class);

    private static final long serialVersionUID = 326610548000427411L;

    /**
     * Boxed so a missing value can be detected. createRestoreJob replaces null with 0, and later
     * with the job's generated id when the restore tool is not in use.
     */
    private Long restoreId;
    private Integer userId;
    private Long sourceId;
    private Long targetId;
    private Boolean includeDeleted;
    private Long numBytesToRestore;
    private Integer numFilesToRestore;
    private Long osGid;
    private Long osUid;
    private Boolean overwrite;
    /**
     * Raw bytes of the archive data key; when present, they become a V1 archive key created
     * without metadata.
     */
    private byte[] dataKey;
    private String restorePath;
    private ClientRestoreSubType clientRestoreSubType;
    private Boolean useOsUids;

    /**
     * Keyed by file path. Each value gives the backup set and timestamp to restore that path from,
     * and whether it is a folder and selected.
     */
    private Map<String, AddRestorePathInfo> files;

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing message.
     */
    private class AddRestorePathInfo implements Serializable, IMessageItem {
        private static final long serialVersionUID = -6453094832920201920L;

        public Long backupSetId;
        public Long timestamp;
        public Boolean isFolder;
        public Boolean selected;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append(" backupSetId = ").append(backupSetId);
            builder.append(", timestamp = ").append(timestamp);
            builder.append(", isFolder = ").append(isFolder);
            builder.append(", selected = ").append(selected);
            return builder.toString();
        }

        /**
         * Estimate is a fixed 16 bytes plus the estimator's size for each of the four boxed
         * fields.
         */
        public int getMessageItemSizeEstimate() {
            int size = 16 + MessageSizeEstimator.sizeOf(backupSetId)
                    + MessageSizeEstimator.sizeOf(timestamp)
                    + MessageSizeEstimator.sizeOf(isFolder)
                    + MessageSizeEstimator.sizeOf(selected);
            return size;
        }
    }

    public void setRestorePath(String path) {
        this.restorePath = path;
    }

    /**
     * Unboxes restoreId, so it throws NullPointerException unless restoreId was set by fromObject
     * or createRestoreJob.
     */
    public long getRestoreId() {
        return this.restoreId;
    }

    public String getRestorePath() {
        return this.restorePath;
    }

    /**
     * Besides building the job, this stores the write-permission flag on IRestoreToolService and
     * may overwrite this.restoreId. It throws BadRequestException when the restore tool is in use
     * and no restoreId was given.
     */
    public RestoreJob createRestoreJob(CPService app, IMessagingSettingProvider messagingSettingProvider) {
        // Default the restoreId to 0 when none was supplied
        if (this.restoreId == null) {
            this.restoreId = Long.valueOf(0L);
        }

        // get the write permission enforcement setting from the settings manager and pass this
        // flag down to the restore tool service
        boolean writePermissionsEnforcementEnabled = app.getSettingsManager().getGeneralSetting(RestoreToolService.RestoreToolSettings.WRITEPERMISSION_ENFORCEMENT_ENABLED);
        // The enforcement flag reaches the restore tool service through its static holder, not
        // through the job.
        IRestoreToolService.writePermissionEnforcementEnabled.set(writePermissionsEnforcementEnabled);

        final RestoreJob restoreJob = new RestoreJob(this.restoreId.longValue(), this.userId, this.sourceId, this.targetId);
        if (this.dataKey != null) {
            final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            final IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
            IArchiveKey archiveKey = keyFactory.createWithoutMetadata(this.dataKey);
            restoreJob.setDataKey(archiveKey);
        }
        // May leave the node GUID unset; see setNodeGuid.
        setNodeGuid(app, restoreJob);

        restoreJob.setIncludeDeleted(this.includeDeleted);
        restoreJob.setNumBytesToRestore(this.numBytesToRestore);
        // A positive numFilesToRestore wins; otherwise the number of entries in files is used. For
        // example, 0 with three paths gives 3; with both at zero, the job's count is left
        // untouched.
        if (this.numFilesToRestore > 0)
            restoreJob.setNumFilesToRestore(this.numFilesToRestore);
        else if (this.files.size() > 0)
            restoreJob.setNumFilesToRestore(this.files.size());
        restoreJob.setOverwrite(this.overwrite);
        if (this.osGid != null) {
            restoreJob.setOsGid(this.osGid.longValue());
        }
        if (this.osUid != null) {
            restoreJob.setOsUid(this.osUid.longValue());
        }
        restoreJob.setRestorePath(this.restorePath);
        // useOsUids true selects CURRENT and false selects ORIGINAL. It is unboxed here, so it
        // must be non-null.
        restoreJob.setFilePermissionsRestoreStrategy(useOsUids ? FilePermissionsRestoreStrategy.CURRENT : FilePermissionsRestoreStrategy.ORIGINAL);
        //set file restore strategy
        Integer strategyId = messagingSettingProvider.fetchSetting(FileRestoreOrderStrategy.REMOTE_RESTORE_STRATEGY);
        // The order strategy comes from the messaging setting, by id, not from the request.
        restoreJob.setFileRestoreStrategy(FileRestoreOrderStrategy.fromId(strategyId));

        restoreJob.setUserName("");
        restoreJob.setValidate(true);
        restoreJob.setLocalRestore(Boolean.FALSE);
        restoreJob.setRestoreType(RestoreType.CLIENT);
        restoreJob.setClientRestoreSubType(this.clientRestoreSubType);
        restoreJob.setAcceptingGuid(app.getMyGuid());

        // Without the restore tool, the job makes its own id, which is written back to this
        // message. With the tool, a restoreId of 0, including one defaulted from null above, is
        // rejected.
        if (!restoreJob.isUsingRestoreTool()) {
            log.debug("restore tool is disabled");
            restoreJob.generateRestoreId();
            this.restoreId = restoreJob.getRestoreId();
        } else if (this.restoreId == 0L)
            throw new BadRequestException("restoreId is required (generated by RestoreCheckRequest API)");

        // Key is the pair (backupSetId, timestamp), and paths sharing both end up in one PathSet
        // and so one restore group. For example, paths a and b from set 5 at time 100 plus path c
        // from set 5 at time 200 give two groups.
        Map<Pair<Long, Long>, PathSet> fileMap = new HashMap<Pair<Long, Long>, PathSet>();

        files.forEach((String filePath, AddRestorePathInfo pathInfo) -> {
            log.debug("pathInfo={}", pathInfo);
            // A path with no backupSetId gets no plan uid. Otherwise the plan uid is looked up for
            // this source and backup set, and the result may still be empty.
            Optional<PlanUid> planUid = pathInfo.backupSetId == null ? Optional.empty() : app.getRuntime().run(new GetPlanUidForBackupSetIdCmd(this.sourceId, BackupSetId.of(pathInfo.backupSetId)));
            final PathV3 path = new PathV3(filePath, planUid.orElse(null), pathInfo.isFolder, pathInfo.selected);
            // Paths are compared case-sensitively.
            path.setCaseSensitivity(true);
            log.debug("Created path={}", path);
            PathSet pathSet = fileMap.get(new Pair<Long, Long>(pathInfo.backupSetId, pathInfo.timestamp));
            if (pathSet == null) {
                pathSet = new PathSet();
                fileMap.put(new Pair<Long, Long>(pathInfo.backupSetId, pathInfo.timestamp), pathSet);
            }
            pathSet.addPath(path);
        });
        fileMap.forEach((key, value) -> {
            // Only the timestamp from the key reaches the job; each path carries its plan uid in
            // place of the backup set id.
            long timestamp = key.getTwo().longValue();
            restoreJob.addRestoreGroup(value, timestamp);
        });

        return restoreJob;
    }

    /**
     * Tries to take the targetID coming from the API and retrieve a nodeGuid to store in the restore job
     */
    private void setNodeGuid(CPService app, RestoreJob restoreJob) {
        Computer computer = app.getComputer(targetId);
        if (computer == null) {
            log.debug("No computer found. target={}", targetId);
            return;
        }

        Long nodeGuid = computer.getNodeGuid();
        if (nodeGuid == null) {
            log.debug("No node found. target={} computer={}", targetId, computer);
            return;
        }

        log.debug("found nodeGuid={}. target={}", nodeGuid, targetId);

        restoreJob.setNodeGuid(nodeGuid);
    }

    /**
     * Throws BadRequestExceptions when required fields are missing
     */
    private void validate() {
        if (this.userId == null) {
            throw new BadRequestException("userId is required");
        }
        if (this.sourceId == null || this.sourceId == 0L) {
            throw new BadRequestException("sourceId is required");
        }
        if (this.targetId == null || this.targetId == 0L) {
            throw new BadRequestException("targetId is required");
        }
        if (this.includeDeleted == null) {
            throw new BadRequestException("includeDeleted is required");
        }
        if (this.numBytesToRestore == null) {
            throw new BadRequestException("numBytesToRestore is required");
        }
        if (this.numFilesToRestore == null || this.numFilesToRestore <= 0) {
            throw new BadRequestException("numFilesToRestore is required");
        }
        if (this.overwrite == null) {
            throw new BadRequestException("overwrite is required");
        }
        if (this.useOsUids == null) {
            throw new BadRequestException("useOsUids is required");
        }
        if (this.clientRestoreSubType == null) {
            throw new BadRequestException("clientRestoreSubType is required");
        }
        if (this.files == null || this.files.size() == 0) {
            throw new BadRequestException("files is required");
        }
        this.files.forEach((path, fileInfo) -> {
            if (path == null || path.length() == 0) {
                throw new BadRequestException("The path of the file to restore is required");
            }
            if (fileInfo == null || fileInfo.isFolder == null || fileInfo.timestamp == null || fileInfo.selected == null) {
                throw new BadRequestException("timestamp, isFolder and selected are required");
            }
        });
    }

    /**
     * Copies every request field by reference, so the files map and the dataKey array end up
     * shared by both messages.
     */
    public void fromObject(Object o) {
        final AddRestoreMessage msg = (AddRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.includeDeleted = msg.includeDeleted;
        this.numBytesToRestore = msg.numBytesToRestore;
        this.numFilesToRestore = msg.numFilesToRestore;
        this.osGid = msg.osGid;
        this.osUid = msg.osUid;
        this.overwrite = msg.overwrite;
        this.dataKey = msg.dataKey;
        this.restorePath = msg.restorePath;
        this.clientRestoreSubType = msg.clientRestoreSubType;
        this.sourceId = msg.sourceId;
        this.targetId = msg.targetId;
        this.useOsUids = msg.useOsUids;
        this.userId = msg.userId;
        this.files = msg.files;
    }

    @Override
    public String toString() {
        // dataKey is not included in the text.
        StringBuilder result = new StringBuilder(super.toString());
        result.append(", restoreId = ").append(this.restoreId);
        result.append(", includeDeleted = ").append(this.includeDeleted);
        result.append(", numBytesToRestore = ").append(this.numBytesToRestore);
        result.append(", numFilesToRestore = ").append(this.numFilesToRestore);
        result.append(", osGid = ").append(this.osGid);
        result.append(", osUid = ").append(this.osUid);
        result.append(", overwrite = ").append(this.overwrite);
        result.append(", restorePath = ").append(this.restorePath);
        result.append(", clientRestoreSubType = ").append(this.clientRestoreSubType);
        result.append(", sourceId = ").append(this.sourceId);
        result.append(", targetId = ").append(this.targetId);
        result.append(", useOsUids = ").append(this.useOsUids);
        result.append(", userId = ").append(this.userId);
        result.append(", files = [").append(this.files == null ? "null" : this.files.toString()).append("]");
        return result.toString();
    }

    @Override
    public String toJson() {
        // Make sure to update toString() too if the membership of this class ever changes
        return super.toJson();
    }

    /**
     * Same constant as serialVersionUID.
     */
    public long getRemoteId() {
        return 326610548000427411L;
    }
}
