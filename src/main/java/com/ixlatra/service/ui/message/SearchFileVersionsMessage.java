/*
 * Backup query request that searches file versions by a regular expression.
 * SearchFileVersionsMessageHandler handles it, and SearchFileVersionsResultMessage is the reply.
 * The query data goes to ABackupQueryMessage, while this class keeps the pattern, a full-path
 * matching flag and raw private key bytes. getDataKey turns those bytes into an archive key on
 * demand, so no key object is stored in the message.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.ixlatra.service.ui.http.messageHandler.RequestMessageHandler;
import com.ixlatra.service.ui.http.messageHandler.SearchFileVersionsMessageHandler;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.restore.BackupQueryData;

@RequestMessageHandler(SearchFileVersionsMessageHandler.class)
@ResponseType(SearchFileVersionsResultMessage.class)
public class SearchFileVersionsMessage extends ABackupQueryMessage implements IHttpMessage {
    private static final long serialVersionUID = 1978945986297440416L;

    private String searchRegex;
    private boolean searchFullPath;
    private byte[] privateKey;

    // Serialized
    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(final BackupQueryData backupQueryData, final String searchRegex, final byte[] privateKey) {
        // Defaults searchFullPath to false.
        this(backupQueryData, searchRegex, privateKey, false);
    }

    public SearchFileVersionsMessage(final BackupQueryData backupQueryData, final String searchRegex, final byte[] privateKey,
        final boolean searchFullPath) {
        super(backupQueryData);

        this.searchRegex = searchRegex;
        // The array is stored by reference, so later changes to the caller's array show through
        // here and in getDataKey.
        this.privateKey = privateKey;
        this.searchFullPath = searchFullPath;
    }

    public String getSearchRegex() {
        return this.searchRegex;
    }

    public void setSearchRegex(final String searchRegex) {
        this.searchRegex = searchRegex;
    }

    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Builds a new key on every call through the version 1 archive key factory, from the stored
     * bytes and without metadata. privateKey must already be set.
     */
    public IArchiveKey getDataKey() {
        IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
        IArchiveKey key = keyFactory.createWithoutMetadata(privateKey);
        return key;
    }

    public boolean isSearchFullPath() {
        return this.searchFullPath;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(final Object o) {
        // Copies the parent query fields first, then the three fields declared here. The key array
        // is shared, not cloned.
        super.fromObject(o);
        final SearchFileVersionsMessage msg = (SearchFileVersionsMessage) o;
        this.searchRegex = msg.searchRegex;
        this.privateKey = msg.privateKey;
        this.searchFullPath = msg.searchFullPath;
    }
}
