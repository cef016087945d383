/*
 * Request to restore one file version to a destination, carrying an archive key. The key is stored
 * as a DataKey, converted from the IArchiveKey on construction and back again in getDataKey.
 * fromObject copies all four fields as they are.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileVersion;

@ResponseType(MigrationRestoreResponseMessage.class)
public class MigrationRestoreRequestMessage extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    
    private static final long serialVersionUID = -8379469432381129311L;

    private FileVersion restoreFileVersion;
    private Long destGuid;
    private DataKey dataKey;
    /**
     * Explicitly null by default; the no-argument constructor leaves every field null.
     */
    private Long guid = null;

    public MigrationRestoreRequestMessage() {
    }
    
    public MigrationRestoreRequestMessage(FileVersion restoreFileVersion, Long destGuid, IArchiveKey archiveKey, Long guid) {
        this.restoreFileVersion = restoreFileVersion;
        this.destGuid = destGuid;
        // Converted once here so that the message keeps a DataKey rather than the interface type.
        this.dataKey = DataKey.fromArchiveKey(archiveKey);
        this.guid = guid;
    }
    
	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}
	
    public FileVersion getRestoreFileVersion() {
        return restoreFileVersion;
    }

    public Long getDestGuid() {
        return destGuid;
    }

    public IArchiveKey getDataKey() {
        // Builds an IArchiveKey from the stored DataKey on each call rather than returning a kept
        // key.
        return DataKey.toArchiveKey(dataKey);
    }
    
    public Long getGuid() {
        return guid;
    }
    
    @Override
    public void fromObject(Object o) {
        MigrationRestoreRequestMessage msg = (MigrationRestoreRequestMessage)o;
        
        this.restoreFileVersion = msg.restoreFileVersion;
        this.destGuid = msg.destGuid;
        // Copies the stored DataKey directly, skipping both the conversion and super.fromObject.
        this.dataKey = msg.dataKey;
        this.guid = msg.guid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MigrationRestoreRequestMessage [");
        sb.append("restoreFileVersion=").append(restoreFileVersion);
        sb.append(", destGuid=").append(destGuid);
        sb.append(", dataKey=").append(dataKey);
        sb.append(", guid=").append(guid);
        sb.append("]");
        return sb.toString();
    }

}
