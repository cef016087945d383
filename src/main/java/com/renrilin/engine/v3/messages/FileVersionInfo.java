package com.renrilin.engine.v3.messages;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.FileId;
import com.renrilin.transport.FileType;

import java.util.Optional;

/**
 * The version of a file that a backup transaction completes, as the destination records it.
 */
public class FileVersionInfo {

    private final boolean metadataOnly;
    private final BackupCiphers.CipherCode cipherCode;
    private final byte[] encryptedPath;
    private final FileId fileId;
    private final FileId parentFileId;
    private final FileType fileType;
    private final MD5Value sourceChecksumMD5;
    private final SHA256Value sourceChecksumSHA256;
    private final MD5Value sourceBlocksChecksum;
    private final long sourceLastModified;
    private final long sourceLength;
    private final String userUid;
    private final boolean isMarkedForPruning;
    private final long versionTimestamp;
    private final TransportBlockInfo metadataBlockInfo;

    private FileVersionInfo(Builder b) {
        this.metadataOnly = b.metadataOnly;
        this.cipherCode = b.cipherCode;
        this.encryptedPath = b.encryptedPath;
        this.fileId = b.fileId;
        this.parentFileId = b.parentFileId;
        this.fileType = b.fileType;
        this.sourceChecksumMD5 = b.sourceChecksumMD5;
        this.sourceChecksumSHA256 = b.sourceChecksumSHA256;
        this.sourceBlocksChecksum = b.sourceBlocksChecksum;
        this.sourceLastModified = b.sourceLastModified;
        this.sourceLength = b.sourceLength;
        this.userUid = b.userUid;
        this.isMarkedForPruning = b.isMarkedForPruning;
        this.versionTimestamp = b.versionTimestamp;
        this.metadataBlockInfo = b.metadataBlockInfo;
    }

    public boolean isMetadataOnly() {
        return metadataOnly;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    public byte[] getEncryptedPath() {
        return encryptedPath;
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public FileType getFileType() {
        return fileType;
    }

    public MD5Value getSourceChecksumMD5() {
        return sourceChecksumMD5;
    }

    public SHA256Value getSourceChecksumSHA256() {
        return sourceChecksumSHA256;
    }

    public Optional<MD5Value> getSourceBlocksChecksum() {
        return Optional.ofNullable(sourceBlocksChecksum);
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public String getUserUid() {
        return userUid;
    }

    public boolean getIsMarkedForPruning() {
        return isMarkedForPruning;
    }

    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public Optional<TransportBlockInfo> getMetadataBlockInfo() {
        return Optional.ofNullable(metadataBlockInfo);
    }

    /**
     * Estimated bytes held: object overhead, the ids and checksums, and the encrypted path.
     */
    public int size() {
        return 200 + (encryptedPath != null ? encryptedPath.length : 0) + (userUid != null ? userUid.length() * 2 : 0);
    }

    @Override
    public String toString() {
        return "FileVersionInfo[fileId=" + fileId + ", parentFileId=" + parentFileId + ", fileType=" + fileType
                + ", sourceLength=" + sourceLength + ", sourceLastModified=" + sourceLastModified + ", md5="
                + sourceChecksumMD5 + ", metadataOnly=" + metadataOnly + ", markedForPruning=" + isMarkedForPruning
                + ", versionTimestamp=" + versionTimestamp + ", metadataBlockInfo=" + metadataBlockInfo + "]";
    }

    public static class Builder {
        private boolean metadataOnly;
        private BackupCiphers.CipherCode cipherCode;
        private byte[] encryptedPath;
        private FileId fileId;
        private FileId parentFileId;
        private FileType fileType;
        private MD5Value sourceChecksumMD5;
        private SHA256Value sourceChecksumSHA256;
        private MD5Value sourceBlocksChecksum;
        private long sourceLastModified;
        private long sourceLength;
        private String userUid;
        private boolean isMarkedForPruning;
        private long versionTimestamp;
        private TransportBlockInfo metadataBlockInfo;

        public Builder metadataOnly(boolean metadataOnly) {
            this.metadataOnly = metadataOnly;
            return this;
        }

        public Builder cipherCode(BackupCiphers.CipherCode cipherCode) {
            this.cipherCode = cipherCode;
            return this;
        }

        public Builder encryptedPath(byte[] encryptedPath) {
            this.encryptedPath = encryptedPath;
            return this;
        }

        public Builder fileId(FileId fileId) {
            this.fileId = fileId;
            return this;
        }

        public Builder parentFileId(FileId parentFileId) {
            this.parentFileId = parentFileId;
            return this;
        }

        public Builder fileType(FileType fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder sourceChecksumMD5(MD5Value sourceChecksumMD5) {
            this.sourceChecksumMD5 = sourceChecksumMD5;
            return this;
        }

        public Builder sourceChecksumSHA256(SHA256Value sourceChecksumSHA256) {
            this.sourceChecksumSHA256 = sourceChecksumSHA256;
            return this;
        }

        public Builder sourceBlocksChecksum(MD5Value sourceBlocksChecksum) {
            this.sourceBlocksChecksum = sourceBlocksChecksum;
            return this;
        }

        public Builder sourceLastModified(long sourceLastModified) {
            this.sourceLastModified = sourceLastModified;
            return this;
        }

        public Builder sourceLength(long sourceLength) {
            this.sourceLength = sourceLength;
            return this;
        }

        public Builder userUid(String userUid) {
            this.userUid = userUid;
            return this;
        }

        public Builder isMarkedForPruning(boolean isMarkedForPruning) {
            this.isMarkedForPruning = isMarkedForPruning;
            return this;
        }

        public Builder versionTimestamp(long versionTimestamp) {
            this.versionTimestamp = versionTimestamp;
            return this;
        }

        public Builder metadataBlockInfo(TransportBlockInfo metadataBlockInfo) {
            this.metadataBlockInfo = metadataBlockInfo;
            return this;
        }

        public FileVersionInfo build() {
            return new FileVersionInfo(this);
        }
    }
}
