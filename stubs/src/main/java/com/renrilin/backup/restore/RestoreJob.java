// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.UniqueId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A restore of files from the archive of a source at a target: the paths (in groups, each as of a
 * time), where they go and how, and the progress so far. The data key is not stored with the job.
 */
public class RestoreJob implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Paths to restore as they were at one time. */
    public static class RestoreGroup implements Serializable {

        private static final long serialVersionUID = 1L;

        private final PathSet pathSet;
        private final long timestamp;

        RestoreGroup(PathSet pathSet, long timestamp) {
            this.pathSet = pathSet;
            this.timestamp = timestamp;
        }

        /** The paths, each with the plan it was backed up in. */
        public PathSet getPathSet() {
            return pathSet;
        }

        /** The time the paths are restored as of; 0 for their latest versions. */
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            return "RestoreGroup[timestamp=" + timestamp + ", paths=" + pathSet + "]";
        }
    }

    private long restoreId;
    private final int userId;
    private final long sourceId;
    private final long targetId;
    private final List<RestoreGroup> restoreGroups = new ArrayList<>();
    private transient IArchiveKey dataKey;
    private Long nodeGuid;
    private long acceptingGuid;
    private String restorePath;
    private String userName;
    private boolean overwrite;
    private boolean includeDeleted;
    private boolean localRestore;
    private boolean validate;
    private long osUid = -1L;
    private long osGid = -1L;
    private RestoreType restoreType = RestoreType.CLIENT;
    private ClientRestoreSubType clientRestoreSubType;
    private FilePermissionsRestoreStrategy filePermissionsRestoreStrategy = FilePermissionsRestoreStrategy.ORIGINAL;
    private FileRestoreOrderStrategy fileRestoreStrategy = FileRestoreOrderStrategy.DEPTH_FIRST;
    private int numFilesToRestore;
    private long numBytesToRestore;
    private int numFilesRestored;
    private long numBytesRestored;
    private int problemCount;
    private int failedChecksumCount;
    private boolean canceled;
    private boolean completed;
    private Long completedTimeInMillis;
    private long resumeTime;

    public RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.restoreId = restoreId;
        this.userId = userId;
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public void generateRestoreId() {
        restoreId = UniqueId.generateId();
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public List<RestoreGroup> getRestoreGroups() {
        return new ArrayList<>(restoreGroups);
    }

    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        restoreGroups.add(new RestoreGroup(pathSet, timestamp));
    }

    public IArchiveKey getDataKey() {
        return dataKey;
    }

    public void setDataKey(IArchiveKey dataKey) {
        this.dataKey = dataKey;
    }

    public boolean hasDataKey() {
        return dataKey != null;
    }

    public void setNodeGuid(Long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public long getAcceptingGuid() {
        return acceptingGuid;
    }

    public void setAcceptingGuid(long acceptingGuid) {
        this.acceptingGuid = acceptingGuid;
    }

    /** The folder the files go under; blank puts them back where they were. */
    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    /** The user the restore tool runs as; none without the tool. */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isUsingRestoreTool() {
        return userName != null && !userName.isEmpty();
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = Boolean.TRUE.equals(overwrite);
    }

    public void setIncludeDeleted(Boolean includeDeleted) {
        this.includeDeleted = Boolean.TRUE.equals(includeDeleted);
    }

    public boolean isLocalRestore() {
        return localRestore;
    }

    public void setLocalRestore(Boolean localRestore) {
        this.localRestore = Boolean.TRUE.equals(localRestore);
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setOsUid(long osUid) {
        this.osUid = osUid;
    }

    public void setOsGid(long osGid) {
        this.osGid = osGid;
    }

    public RestoreType getRestoreType() {
        return restoreType;
    }

    public void setRestoreType(RestoreType restoreType) {
        this.restoreType = restoreType;
    }

    public void setClientRestoreSubType(ClientRestoreSubType clientRestoreSubType) {
        this.clientRestoreSubType = clientRestoreSubType;
    }

    public void setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy strategy) {
        this.filePermissionsRestoreStrategy = strategy;
    }

    public void setFileRestoreStrategy(FileRestoreOrderStrategy strategy) {
        this.fileRestoreStrategy = strategy;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(Integer numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore == null ? 0 : numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public void setNumBytesToRestore(Long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore == null ? 0L : numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public int getProblemCount() {
        return problemCount;
    }

    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    synchronized void fileRestored(long bytes) {
        numFilesRestored++;
        numBytesRestored += bytes;
    }

    synchronized void fileFailed(boolean checksum) {
        problemCount++;
        if (checksum) {
            failedChecksumCount++;
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isCompleted() {
        return completed;
    }

    void setCompleted() {
        completed = true;
        completedTimeInMillis = System.currentTimeMillis();
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }

    /** When a stopped restore may go again; 0 for now. */
    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /** True when the job may run now; otherwise the reason goes into the log buffer, if any. */
    public boolean isAvailable(StringBuilder logBuffer) {
        final String reason;
        if (canceled) {
            reason = "canceled";
        } else if (completed) {
            reason = "completed";
        } else if (resumeTime > System.currentTimeMillis()) {
            reason = "waiting until " + resumeTime;
        } else {
            return true;
        }
        if (logBuffer != null) {
            logBuffer.append("    SKIP (").append(reason).append(") - job=").append(restoreId).append(", target=")
                    .append(getTargetId()).append('\n');
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RestoreJob && ((RestoreJob) o).restoreId == restoreId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(restoreId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + restoreId + ", user=" + userId + ", source=" + sourceId + ", target="
                + getTargetId() + ", node=" + nodeGuid + ", path=" + restorePath + ", overwrite=" + overwrite + ", includeDeleted="
                + includeDeleted + ", local=" + localRestore + ", validate=" + validate + ", uid/gid=" + osUid + "/" + osGid
                + ", type=" + restoreType + "/" + clientRestoreSubType + ", permissions=" + filePermissionsRestoreStrategy
                + ", order=" + fileRestoreStrategy + ", files=" + numFilesRestored + "/" + numFilesToRestore + ", bytes="
                + numBytesRestored + "/" + numBytesToRestore + ", problems=" + problemCount + ", canceled=" + canceled
                + ", completed=" + completed + ", groups=" + restoreGroups + "]";
    }
}
