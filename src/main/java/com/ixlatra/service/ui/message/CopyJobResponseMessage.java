/*
 * Response describing a copy job: the job itself, its start time, whether its source is missing,
 * and the archive properties. setJob copies the job's start time into startedInMillis, and
 * fromObject writes that time back into the copied job. The start time therefore travels as its
 * own field alongside the job.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

import java.util.Properties;

public class CopyJobResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {
    private static final long serialVersionUID = -4443486194575923030L;
    private CopyJob job = null;
    private long startedInMillis = 0;
    private boolean sourceMissing = false;
    private Properties archiveProperties = new Properties();

    public CopyJob getJob() {
        return this.job;
    }

    public void setJob(CopyJob job) {
        this.job = job;
        // A null job leaves startedInMillis at its previous value.
        if (this.job != null) {
            this.startedInMillis = job.getStartedInMillis();
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CopyJobResponseMessage msg = (CopyJobResponseMessage) o;
        this.job = msg.job;
        // This shares the other message's Properties object by reference, unlike
        // setArchiveProperties, which copies the entries.
        this.archiveProperties = msg.archiveProperties;
        this.sourceMissing = msg.sourceMissing;
        this.startedInMillis = msg.startedInMillis;
        if (this.job != null) {
            this.job.setStartedInMillis(msg.startedInMillis);
        }
    }

    @Override
    public String toString() {
        return super.toString() + job;
    }

    public void setArchiveProperties(Properties archiveProperties) {
        // Clears the entries and then copies them in, so later changes to the argument do not
        // reach this message; a null argument makes putAll throw.
        this.archiveProperties.clear();
        this.archiveProperties.putAll(archiveProperties);
    }

    public Properties getArchiveProperties() {
        return this.archiveProperties;
    }

    public void setSourceMissing( boolean sourceMissing ) {
        this.sourceMissing = sourceMissing;
    }

    public boolean isSourceMissing() {
        return this.sourceMissing;
    }
}
