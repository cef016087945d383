/*
 * Immutable description of one file passed through processing. It holds the path, file type,
 * optional processed-file details, an optional checksum over the source blocks, encrypted path
 * bytes, cipher code, and an optional metadata-block checksum with its length. It is built only
 * through the nested Builder. build() checks the required fields, then applies type-specific rules
 * on whether srcBlocksChecksum may or must be present. The optional setters wrap their argument
 * with Optional.ofNullable, so passing null leaves the value empty instead of failing.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.MD5Value;
import com.renrilin.transport.FileType;
import com.google.common.base.Preconditions;

import java.util.Optional;

/**
 * Represents zero or a set of blocks and other relevant file information.
 */
public class FileData
{
    private final String filePath;
    private final FileType fileType;
    /**
     * Empty for a FILE means validate() required srcBlocksChecksum to be empty too.
     */
    private final Optional<ProcessedFile> processedFile;
    private final Optional<MD5Value> srcBlocksChecksum;
    private final byte[] encryptedPath;

    private final BackupCiphers.CipherCode cipherCode;
    private final Optional<MD5Value> fileMetadataBlockChecksum;
    /**
     * Defaults to 0 when the builder never set it.
     */
    private final int fileMetadataBlockLength;


    /**
     * fileMetadataBlockLength is unboxed from the builder's Integer; it starts at 0 and its setter
     * takes an int.
     */
    private FileData(Builder builder) {
        this.filePath = builder.filePath;
        this.fileType = builder.fileType;
        this.processedFile = builder.processedFile;
        this.srcBlocksChecksum = builder.srcBlocksChecksum;
        this.encryptedPath = builder.encryptedPath;
        this.cipherCode = builder.cipherCode;
        this.fileMetadataBlockChecksum = builder.fileMetadataBlockChecksum;
        this.fileMetadataBlockLength = builder.fileMetadataBlockLength;

    }

    // callers should be checking the state of processedFile
    // to determine if these values are "good" or not to use
    public String getFilePath() {
        return filePath;
    }

    public Optional<ProcessedFile> getProcessedFile() {
        return processedFile;
    }

    public Optional<MD5Value> getSrcBlocksChecksum() {
        return srcBlocksChecksum;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this FileData.
     */
    public byte[] getEncryptedPath() {
        return encryptedPath;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    public Optional<MD5Value> getFileMetadataBlockChecksum() {
        return fileMetadataBlockChecksum;
    }

    public int getFileMetadataBlockLength() {
        return fileMetadataBlockLength;
    }

    public FileType getFileType() {
        return fileType;
    }

    /**
     * encryptedPath is left out, since the array would print only as an identity string.
     */
    @Override
    public String toString() {
        return "FileData [filePath=" + filePath + ", fileType=" + fileType + ", processedFile=" + processedFile
               + ", srcBlocksChecksum=" + srcBlocksChecksum + ", cipherCode=" + cipherCode
               + ", fileMetadataBlockChecksum=" + fileMetadataBlockChecksum + ", fileMetadataBlockLength="
               + fileMetadataBlockLength + "]";
    }

    public static class Builder {
        /*
         * Optional fields should be initialized to a "default" state that indicates what the builder will do if the
         * values are not set before build() is called
         */
        private String filePath;
        private FileType fileType;
        /**
         * Starts empty so that build() works without these setters, and the validation rules then
         * treat the value as absent.
         */
        private Optional<ProcessedFile> processedFile = Optional.empty();
        private Optional<MD5Value> srcBlocksChecksum = Optional.empty();
        private byte[] encryptedPath;
        private BackupCiphers.CipherCode cipherCode;
        private Optional<MD5Value> fileMetadataBlockChecksum = Optional.empty();
        /**
         * Boxed, with a default of 0, so build() produces a length of 0 when only a checksum or
         * nothing was supplied.
         */
        private Integer fileMetadataBlockLength = 0;


        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder fileType(FileType fileType) {
            this.fileType = fileType;
            return this;
        }

        public Builder processedFile(ProcessedFile processedFile) {
            // ofNullable turns a null argument into empty, which a FILE then treats as having no
            // processed file.
            this.processedFile = Optional.ofNullable(processedFile);
            return this;
        }

        public Builder srcBlocksChecksum(MD5Value srcBlocksChecksum) {
            this.srcBlocksChecksum = Optional.ofNullable(srcBlocksChecksum);
            return this;
        }

        public Builder encryptedPath(byte[] encryptedPath) {
            this.encryptedPath = encryptedPath;
            return this;
        }

        public Builder cipherCode(BackupCiphers.CipherCode cipherCode) {
            this.cipherCode = cipherCode;
            return this;
        }

        public Builder fileMetadataBlockChecksum(MD5Value fileMetadataBlockChecksum) {
            this.fileMetadataBlockChecksum = Optional.ofNullable(fileMetadataBlockChecksum);
            return this;
        }

        public Builder fileMetadataBlockLength(int fileMetadataBlockLength) {
            this.fileMetadataBlockLength = fileMetadataBlockLength;
            return this;
        }

        public FileData build() {
            validate();
            return new FileData(this);
        }

        private void validate() {
            // Failures here throw IllegalArgumentException, unlike BlockData's builder, which
            // throws NullPointerException.
            Preconditions.checkArgument(filePath != null, "filePath may not be blank");
            Preconditions.checkArgument(fileType != null, "fileType may not be blank");
            Preconditions.checkArgument(cipherCode != null, "cipherCode may not be null");
            Preconditions.checkArgument(!fileMetadataBlockChecksum.isPresent()
                                        || fileMetadataBlockLength != null,
                                        "fileMetadataBlockLength may not be null");

            // For FILE with no processedFile, srcBlocksChecksum must be empty. For FILE with a
            // processedFile whose md5 is present, srcBlocksChecksum must be present. For FILE with
            // a processedFile but no md5, either is accepted. Types other than FILE and DIR get no
            // checksum rule.
            switch (fileType) {
            case FILE:
                    if (processedFile.isEmpty()) {
                        Preconditions.checkArgument(srcBlocksChecksum.isEmpty(),
                                                    "Deleted files require a NULL sourceBlocksChecksum value");
                    } else {
                    // For example, a processedFile whose getMd5() is present combined with
                    // srcBlocksChecksum(null) fails here.
                    if (processedFile.get().getMd5().isPresent()) {
                            Preconditions.checkArgument(srcBlocksChecksum.isPresent(),
                                                        "Non-deleted files require a sourceBlocksChecksum value");
                        }
                    }
                    break;
                // A directory must never carry srcBlocksChecksum. Control then falls into default,
                // which only breaks.
                case DIR:
                    Preconditions.checkArgument(srcBlocksChecksum.isEmpty(),
                                            "Directories require a NULL sourceBlocksChecksum value");
                default:
                    break;
                }
        }
    }
}
