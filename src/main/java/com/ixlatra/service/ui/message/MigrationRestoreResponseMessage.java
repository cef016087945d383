/*
 * Reply wrapping a single RestoreJob, which is null when the message is built without arguments;
 * fromObject copies the job reference after the inherited state.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

public class MigrationRestoreResponseMessage extends AbstractServiceResponseMessage implements IHttpMessage {

    private static final long serialVersionUID = 7091404607649073764L;
    
    private RestoreJob restoreJob;

    public MigrationRestoreResponseMessage() {
    }
    
    public MigrationRestoreResponseMessage(RestoreJob restoreJob) {
        this.restoreJob = restoreJob;
    }
    
    public RestoreJob getRestoreJob() {
        return restoreJob;
    }
    
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
    
    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        MigrationRestoreResponseMessage msg = (MigrationRestoreResponseMessage)o;
        // Shares the source's job object rather than copying it.
        this.restoreJob = msg.getRestoreJob();
    }

    @Override
    public String toString() {
        // Prints only the job and not the inherited fields, since super.toString is not called.
        StringBuilder sb = new StringBuilder();
        sb.append("MigrationRestoreResponseMessage [");
        sb.append("restoreJob=").append(restoreJob);
        sb.append("]");
        return sb.toString();
    }
}
