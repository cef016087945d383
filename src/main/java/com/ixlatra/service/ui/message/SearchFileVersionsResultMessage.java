/*
 * Result of a file version search, sent as an HTTP reply and as a web socket event and handled on
 * receipt by SearchFileVersionsResultMessageHandler. Each constructor accepts either a secure or a
 * plain file version set and passes it to ASecureFileVersionsResultMessage with null as the third
 * argument. This class adds only a done flag.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.messageHandler.ResponseMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SearchFileVersionsResultMessageHandler;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;

@ResponseMessageHandler(SearchFileVersionsResultMessageHandler.class)
public class SearchFileVersionsResultMessage extends ASecureFileVersionsResultMessage implements IHttpMessage, IWebSocketEventMessage {

    private static final long serialVersionUID = -6923408905415575220L;

    private boolean done;

    // Serialized
    public SearchFileVersionsResultMessage() {
    }

    public SearchFileVersionsResultMessage(final BackupQueryData backupQueryData, final SecureFileVersionSet set, final boolean done) {
        super(backupQueryData, set, null);

        // The flag is stored as the caller gives it, and only fromObject changes it afterwards.
        this.done = done;
    }

    public SearchFileVersionsResultMessage(final BackupQueryData backupQueryData, final FileVersionSet set, final boolean done) {
        super(backupQueryData, set, null);

        this.done = done;
    }

    public boolean isDone() {
        return this.done;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final SearchFileVersionsResultMessage msg = (SearchFileVersionsResultMessage) o;
        // Copies the parent result fields first, then the flag.
        this.done = msg.done;
    }

}
