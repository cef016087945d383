/*
 * Holds one file's extracted metadata, created only through the nested Builder because the
 * constructor is private. build checks that lastMod, length and fileType were set and throws
 * otherwise; every other field may be left out. Optional-typed fields start empty and setters wrap
 * null as empty, so they are never null, while the MIME strings keep null as given. equals and
 * hashCode cover every field, and toString prints only a subset.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

/**
 * Immutable container for extracted file related information,
 * such as timestamps, csums, file length, type, mime info.
 */
public class ProcessedFile {

    private final long lastMod;
    /**
     * Empty when no value was supplied; the builder turns a null argument into empty.
     */
    private final Optional<Long> createTime;
    private final Optional<Long> changeTime;
    private final Optional<String> owner;
    private final long length;
    private final FileType fileType;
    private final Optional<SHA256Value> sha256;
    private final Optional<MD5Value> md5;
    /**
     * Present only when some metadata could not be gathered; the enum gives the cause.
     */
    private final Optional<MissingFileMetadataReason> missingFileMetadataReason;
    private final boolean isExcluded;
    // MIME type info
    private final String mimeType;
    /**
     * Plain Strings rather than Optionals, so these may be null; equals uses Objects.equals for
     * them.
     */
    private final String mimeTypeByExtension;
    private final String mimeTypeByBytes;

    /**
     * Unboxing lastMod and length is safe here only because build validates them first.
     */
    private ProcessedFile(Builder builder) {
        this.lastMod = builder.lastMod;
        this.createTime = builder.createTime;
        this.changeTime = builder.changeTime;
        this.owner = builder.owner;
        this.length = builder.length;
        this.fileType = builder.fileType;
        this.sha256 = builder.sha256;
        this.md5 = builder.md5;
        this.missingFileMetadataReason = builder.missingFileMetadataReason;
        this.isExcluded = builder.isExcluded;
        this.mimeType = builder.mimeType;
        this.mimeTypeByExtension = builder.mimeTypeByExtension;
        this.mimeTypeByBytes = builder.mimeTypeByBytes;
    }

    public long getLastMod() {
        return lastMod;
    }

    public Optional<Long> getCreateTime() {
        return createTime;
    }

    public Optional<Long> getChangeTime() {
        return changeTime;
    }

    public Optional<String> getOwner() {
        return owner;
    }

    public long getLength() {
        return length;
    }

    public FileType getFileType() {
        return fileType;
    }

    public Optional<SHA256Value> getSha256() {
        return sha256;
    }

    public Optional<MD5Value> getMd5() {
        return md5;
    }

    public Optional<MissingFileMetadataReason> getMissingFileMetadataReason() {
        return missingFileMetadataReason;
    }

    public boolean isExcluded() {
        return isExcluded;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMimeTypeByExtension() {
        return mimeTypeByExtension;
    }

    public String getMimeTypeByBytes() {
        return mimeTypeByBytes;
    }

    @Override
    public String toString() {
        // Times, owner, exclusion, missing-metadata reason and MIME fields are left out of the
        // text.
        return "ProcessedFile [lastMod=" + lastMod + ", length=" + length + ", fileType=" + fileType +
            ", sha256=" + sha256 + ", md5=" + md5 + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessedFile that = (ProcessedFile) o;
        // Optional fields are compared with equals directly, which works because the builder never
        // leaves them null.
        return lastMod == that.lastMod &&
            length == that.length &&
            createTime.equals(that.createTime) &&
            changeTime.equals(that.changeTime) &&
            owner.equals(that.owner) &&
            fileType == that.fileType &&
            sha256.equals(that.sha256) &&
            md5.equals(that.md5) &&
            missingFileMetadataReason.equals(that.missingFileMetadataReason) &&
            isExcluded == that.isExcluded &&
            Objects.equals(mimeType, that.mimeType) &&
            Objects.equals(mimeTypeByExtension, that.mimeTypeByExtension) &&
            Objects.equals(mimeTypeByBytes, that.mimeTypeByBytes);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal instances hash equally.
        return Objects.hash(lastMod, createTime, changeTime, owner, length, fileType, sha256, md5,
                            missingFileMetadataReason, isExcluded, mimeType, mimeTypeByExtension, mimeTypeByBytes);
    }

    public static class Builder {

        /**
         * Boxed so an unset value stays null and validate can reject it; isExcluded is a primitive
         * and defaults to false.
         */
        private Long lastMod;
        private Optional<Long> createTime = Optional.empty();
        private Optional<Long> changeTime = Optional.empty();
        private Optional<String> owner = Optional.empty();
        private Long length;
        private FileType fileType;
        private Optional<SHA256Value> sha256 = Optional.empty();
        private Optional<MD5Value> md5 = Optional.empty();
        private Optional<MissingFileMetadataReason> missingFileMetadataReason = Optional.empty();
        private boolean isExcluded;
        // MIME type info
        private String mimeType;
        private String mimeTypeByExtension;
        private String mimeTypeByBytes;

        public Builder lastMod(long lastMod) {
            this.lastMod = lastMod;
            return this;
        }

        /**
         * Passing null resets the field to empty, which also clears an earlier value.
         */
        public Builder createTime(Long createTime) {
            this.createTime = Optional.ofNullable(createTime);
            return this;
        }

        public Builder changeTime(Long changeTime) {
            this.changeTime = Optional.ofNullable(changeTime);
            return this;
        }

        public Builder owner(String owner) {
            this.owner = Optional.ofNullable(owner);
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public Builder fileType(FileType fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder sha256(SHA256Value sha256) {
            this.sha256 = Optional.ofNullable(sha256);
            return this;
        }

        public Builder md5(MD5Value md5) {
            this.md5 = Optional.ofNullable(md5);
            return this;
        }

        public Builder missingFileMetadataReason(MissingFileMetadataReason missingFileMetadataReason) {
            this.missingFileMetadataReason = Optional.ofNullable(missingFileMetadataReason);
            return this;
        }

        public Builder isExcluded(boolean isExcluded) {
            this.isExcluded = isExcluded;
            return this;
        }

        /**
         * Null is stored as is; no MIME field is required by validate.
         */
        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder mimeTypeByExtension(String mimeTypeByExtension) {
            this.mimeTypeByExtension = mimeTypeByExtension;
            return this;
        }

        public Builder mimeTypeByBytes(String mimeTypeByBytes) {
            this.mimeTypeByBytes = mimeTypeByBytes;
            return this;
        }

        /**
         * The builder keeps its values after build, so calling build again yields an equal,
         * separate instance.
         */
        public ProcessedFile build() {
            validate();
            return new ProcessedFile(this);
        }

        private void validate() {
            // checkNotNull throws NullPointerException with the given message, e.g. when
            // length(...) was never called.
            Preconditions.checkNotNull(lastMod, "lastMod may not be null");
            Preconditions.checkNotNull(length, "length may not be null");
            Preconditions.checkNotNull(fileType, "fileType may not be null");
        }
    }
}
