/*
 * Request naming a backup set and path selection rules, both carried as fields. fromObject copies
 * the two references from another instance.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.io.path.PathSelectionRules;

@ResponseType(GetRootPathsResponseMessage.class)
public class GetRootPathsMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage
 {

    private static final long serialVersionUID = 8010978701546506625L;

    /**
     * Left null by the no-argument constructor.
     */
    private Long backupSetId;
    private PathSelectionRules rules;

    public GetRootPathsMessage() {
    }

    public GetRootPathsMessage(Long backupSetId, PathSelectionRules rules) {
        this.backupSetId = backupSetId;
        this.rules = rules;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public PathSelectionRules getRules() {
        return rules;
    }

    @Override
    public void fromObject(Object o) {
        // This does not call super.fromObject, so only these two fields are taken from the source.
        final GetRootPathsMessage msg = (GetRootPathsMessage)o;
        this.backupSetId = msg.backupSetId;
        this.rules = msg.rules;
    }

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

}
