/*
 * Carries the list of restore jobs, also usable as a web socket event.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.ArrayList;
import java.util.List;

public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage, IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = -8312516088398718817L;

    /**
     * Starts as an empty list; setJobs replaces it outright, and null is not rejected.
     */
    private List<RestoreJob> jobs = new ArrayList<RestoreJob>();

    public List<RestoreJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<RestoreJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        RestoreJobsResponseMessage msg = (RestoreJobsResponseMessage) o;
        // Shares the other message's list by reference.
        jobs = msg.jobs;
    }

}
