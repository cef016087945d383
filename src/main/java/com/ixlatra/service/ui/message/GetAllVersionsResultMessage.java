/*
 * Answers a version query by holding the VersionSet in flattened form, the Object array from
 * VersionSet.toBytes. getVersionSet rebuilds the set from that array once and caches it, and
 * fromObject copies only the flattened array. toJson rebuilds the set first, then leaves the
 * flattened array and the query data out of the JSON.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

public class GetAllVersionsResultMessage extends ABackupQueryMessage implements IHttpMessage {
    private static final long serialVersionUID = 1370432116537671044L;

    private VersionSet versionSet = null;
    private Object[] flattened;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupQueryData);
        // the version set is sent in flattened form
        this.flattened = versionSet.toBytes();
    }

    public VersionSet getVersionSet() {
        if (versionSet == null) {
            versionSet = new VersionSet(this.flattened);
            // Called for its effect on the rebuilt set; the returned versions are not used here.
            versionSet.getVersions();
        }
        return versionSet;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        GetAllVersionsResultMessage msg = (GetAllVersionsResultMessage) o;
        // Any set already cached in this instance is kept, because only flattened is replaced.
        this.flattened = msg.flattened;
    }

    @Override
    public String toJson() {
        // rebuilds the version set from the flattened data before serializing
        getVersionSet();
        return new RestJsonBuilder().excludeFields("flattened", "backupQueryData").create().toJson(this);
    }
}
