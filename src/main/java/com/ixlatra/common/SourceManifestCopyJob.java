/*
 * A CopyJob that carries the source and target guids of a manifest copy, a retention option for
 * the old archive, and separate property copies for the source and destination manifests.
 * Constructors without an id draw one from UniqueId.generateId, and those without an option use
 * CONFLICT_ERROR. The destination is read from the first copy task. toString reports the inherited
 * job's state flags, duration, and file and byte progress.
 */
package com.ixlatra.common;

import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.io.CopyJob;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.text.MessageFormat;
import java.util.Properties;

public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = -1331517170044349677L;
    private final long sourceGuid;
    private final long targetGuid;
    private final CopyJob.Option oldArchiveRetention;
    /**
     * Both property sets belong to the job and are only refilled in place, so references returned
     * by the getters stay valid across later set calls.
     */
    private final Properties sourceManifestProperties = new Properties();
    private final Properties destinationManifestProperties = new Properties();

    public SourceManifestCopyJob(long sourceGuid, long targetGuid) {
        this(UniqueId.generateId(), sourceGuid, targetGuid, CopyJob.Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid) {
        this(id, sourceGuid, targetGuid, CopyJob.Option.CONFLICT_ERROR);
    }

    public SourceManifestCopyJob(long sourceGuid, long targetGuid, Option oldArchiveRetention) {
        this(UniqueId.generateId(), sourceGuid, targetGuid, oldArchiveRetention);
    }

    public SourceManifestCopyJob(long id, long sourceGuid, long targetGuid, Option oldArchiveRetention) {
        super(id);
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.oldArchiveRetention = oldArchiveRetention;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public String getDestination() {
        // Returns null when no task has been added; otherwise it uses only the first task's
        // destination, and later tasks are not consulted.
        if (getTasks().isEmpty()) {
            return null;
        }
        final CopyTask task = getTasks().get(0);

        final String destination = task.getDestination();
        return destination;
    }

    public Option getOldArchiveRetention() {
        return oldArchiveRetention;
    }

    /**
     * Replaces the whole content with a copy of another's entries, casting every key to String; a
     * null argument keeps the current values instead of clearing them.
     */
    public void setSourceManifestProperties(final ITargetArchiveProperties another) {
        if (another == null) {
            return;
        }
        this.sourceManifestProperties.clear();
        for (final Object element : another.keySet()) {
            final String key = (String) element;
            final String value = another.getProperty(key);
            sourceManifestProperties.setProperty(key, value);
        }
    }

    /**
     * Returns the live object, so changes the caller makes are seen by the job.
     */
    public Properties getSourceManifestProperties() {
        return sourceManifestProperties;
    }

    public Properties getDestinationManifestProperties() {
        return destinationManifestProperties;
    }

    /**
     * Same replace-by-copy rule as the source setter, but takes plain Properties.
     */
    public void setDestinationManifestProperties(final Properties another) {
        if (another == null) {
            return;
        }
        destinationManifestProperties.clear();
        for (final Object element : another.keySet()) {
            final String key = (String) element;
            final String value = another.getProperty(key);
            destinationManifestProperties.setProperty(key, value);
        }
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();

        buffer.append(this.getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(", id=").append(getId());
        buffer.append(", sourceGuid=").append(sourceGuid);
        buffer.append(", targetGuid=").append(targetGuid);
        if (this.getFirstTask() != null) {
            buffer.append(", task=").append(this.getFirstTask().toString());
        }

        if (isRunning()) {
            buffer.append(", RUNNING");
        }
        if (isDone()) {
            buffer.append(", DONE");
        }
        if (isCanceled()) {
            buffer.append(", CANCELED");
        }
        if (isPaused()) {
            buffer.append(", PAUSED");
        }
        // Duration and progress are added only when positive, so a job that has not started prints
        // just its id, guids, task and flags.
        if (getDurationInMillis() > 0) {
            buffer.append(", dur=").append(Time.getLoggingElapsedTimeShortString(getDurationInMillis()));
        }

        // While bytes remain, it shows completed against total, so 3 of 10 files renders as 3
        // (<size>) of 10 (<size>); once completed bytes equal the total, only the totals are
        // shown.
        if (getTotalNumBytes() > 0) {
            if (getTotalNumBytes() != getCompletedNumBytes()) {
                buffer.append(MessageFormat.format(
                        ", {0} ({1}) of {2} ({3})",
                        getCompletedNumFiles(),
                        Formatter.getFileSizeString(getCompletedNumBytes()),
                        getTotalNumFiles(),
                        Formatter.getFileSizeString(getTotalNumBytes())));
            } else {
                buffer.append(
                        MessageFormat.format(
                                ", {0} ({1})",
                                getTotalNumFiles(),
                                Formatter.getFileSizeString(getTotalNumBytes())));
            }
        }

        buffer.append(" ]");
        return buffer.toString();
    }
}
