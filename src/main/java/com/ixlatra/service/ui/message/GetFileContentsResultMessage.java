/*
 * Reply holding the FileContents found for a backup query, alongside the query data kept by
 * ABackupQueryMessage. fromObject copies both parts, and toJson sends the contents and other
 * fields while leaving backupQueryData out.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class GetFileContentsResultMessage extends ABackupQueryMessage implements IHttpMessage,
        IWebSocketEventMessage {

    static final long serialVersionUID = -3772710868247783721L;

    private FileContents contents;

    public GetFileContentsResultMessage() {
    }

    public GetFileContentsResultMessage(BackupQueryData backupQueryData, FileContents contents) {
        super(backupQueryData);
        this.contents = contents;
    }

    public FileContents getFileContents() {
        return contents;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
    	super.fromObject(o);
    	final GetFileContentsResultMessage msg = (GetFileContentsResultMessage) o;
    	// The contents reference is shared with the source message, not copied.
    	this.contents = msg.contents;
    }

    @Override
    public String toJson() {
    	// backupQueryData is dropped from the JSON, so the client sees the file contents without
    	// the query that produced them.
    	return new RestJsonBuilder().excludeFields("backupQueryData").create().toJson(this);
    }

}
