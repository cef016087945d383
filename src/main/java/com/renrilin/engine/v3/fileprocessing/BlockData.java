/*
 * Immutable record of one file block: the source bytes with their length and MD5, the transformed
 * bytes with their length and MD5, metadata and dedup flags, and cipher and compression codes.
 * Instances come only from the nested Builder. Its build() validates the builder and then copies
 * every field through the private constructor. The source block, source checksum and both flags
 * must be set; the transformed fields and codes may be left unset, leaving lengths at -1 and
 * references null.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.CompressionCode;
import com.renrilin.crypto.MD5Value;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

/**
 * Represents zero or a set of BlockData for a given file 
 * It is paramount to remain aware and mindful of the source and transform block data + lengths 
 */ 
public class BlockData
{
    /**
     * Kept as passed to the builder, not duplicated, so reading it moves the position that every
     * other holder of the same buffer sees.
     */
    private final ByteBuffer sourceBlock;
    private final int sourceLength;
    private final MD5Value sourceChecksum;
    private final ByteBuffer transformedBlock;
    /**
     * Stays -1 when the builder never set it, which tells it apart from a real zero-length
     * transformed block.
     */
    private final int transformedLength;
    private final MD5Value transformedChecksum;
    /**
     * Primitive here; the builder's Boolean is unboxed on copy.
     */
    private final boolean isMetadata;
    private final boolean isDeduplicated;
    private final BackupCiphers.CipherCode cipherCode;
    private final CompressionCode compressionCode;


    /**
     * Unboxing isMetadata and isDeduplicated cannot throw here, because validate() has already
     * rejected null for both.
     */
    private BlockData(Builder builder) {
        this.sourceBlock = builder.sourceBlock;
        this.sourceLength = builder.sourceLength;
        this.sourceChecksum = builder.sourceChecksum;
        this.transformedBlock = builder.transformedBlock;
        this.transformedLength = builder.transformedLength;
        this.transformedChecksum = builder.transformedChecksum;
        this.isMetadata = builder.isMetadata;
        this.isDeduplicated = builder.isDeduplicated;
        this.cipherCode = builder.cipherCode;
        this.compressionCode = builder.compressionCode;

    }

    public ByteBuffer getSourceBlock() {
        return sourceBlock;
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public ByteBuffer getTransformedBlock() {
        return transformedBlock;
    }

    public int getTransformedLength() {
        return transformedLength;
    }

    public MD5Value getTransformedChecksum() {
        return transformedChecksum;
    }

    public boolean isMetadata() {
        return isMetadata;
    }

    public boolean isDeduplicated() {
        return isDeduplicated;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    public CompressionCode getCompressionCode() {
        return compressionCode;
    }

    /**
     * Prints lengths, checksums, flags and codes but not the buffer contents, keeping log lines
     * short.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BlockData [sourceLength=");
        builder.append(sourceLength);
        builder.append(", sourceChecksum=");
        builder.append(sourceChecksum);
        builder.append(", transformedLength=");
        builder.append(transformedLength);
        builder.append(", transformedChecksum=");
        builder.append(transformedChecksum);
        builder.append(", isMetadata=");
        builder.append(isMetadata);
        builder.append(", isDeduplicated=");
        builder.append(isDeduplicated);
        builder.append(", cipherCode=");
        builder.append(cipherCode);
        builder.append(", compressionCode=");
        builder.append(compressionCode);
        builder.append("]");
        return builder.toString();
    }

    public static class Builder {
        private ByteBuffer sourceBlock;
        /**
         * -1 marks an unset length; validate() does not reject it.
         */
        private int sourceLength = -1;
        private MD5Value sourceChecksum;
        private ByteBuffer transformedBlock;
        private int transformedLength = -1;
        private MD5Value transformedChecksum;
        /**
         * Boxed so that an unset flag stays null and validate() can require the caller to set it
         * explicitly.
         */
        private Boolean isMetadata;
        private Boolean isDeduplicated;
        private BackupCiphers.CipherCode cipherCode;
        private CompressionCode compressionCode;

        public Builder sourceBlock(ByteBuffer sourceBlock) {
            this.sourceBlock = sourceBlock;
            return this;
        }

        public Builder sourceLength(int sourceLength) {
            this.sourceLength = sourceLength;
            return this;
        }

        public Builder sourceChecksum(MD5Value sourceChecksum) {
            this.sourceChecksum = sourceChecksum;
            return this;
        }

        public Builder transformedBlock(ByteBuffer transformedBlock) {
            this.transformedBlock = transformedBlock;
            return this;
        }

        public Builder transformedLength(int transformedLength) {
            this.transformedLength = transformedLength;
            return this;
        }

        public Builder transformedChecksum(MD5Value transformedChecksum) {
            this.transformedChecksum = transformedChecksum;
            return this;
        }

        public Builder isMetadata(boolean isMetadata) {
            this.isMetadata = isMetadata;
            return this;
        }

        public Builder isDeduplicated(boolean isDeduplicated) {
            this.isDeduplicated = isDeduplicated;
            return this;
        }

        public Builder cipherCode(BackupCiphers.CipherCode cipherCode) {
            this.cipherCode = cipherCode;
            return this;
        }

        public Builder compressionCode(CompressionCode compressionCode) {
            this.compressionCode = compressionCode;
            return this;
        }

        /**
         * validate() must run before construction. A missing required field throws
         * NullPointerException with the field's message, and no BlockData is created.
         */
        public BlockData build() {
            validate();
            return new BlockData(this);
        }

        /**
         * The transformed block, its length and checksum, and both codes are not checked, so a
         * block can be built without any transformed data.
         */
        private void validate() {
            Preconditions.checkNotNull(sourceBlock, "sourceBlock may not be null");
            Preconditions.checkNotNull(sourceLength, "sourceLength may not be null");
            Preconditions.checkNotNull(sourceChecksum, "sourceChecksum may not be null");
            Preconditions.checkNotNull(isMetadata, "isMetadata may not be null");
            Preconditions.checkNotNull(isDeduplicated, "isDeduplicated may not be null");
        }
    }
}
