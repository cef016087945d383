// Stand-in for the vendor's data extraction library, written from its callers: a source block and, once transformed, its compressed and encrypted form.
package com.renrilin.dataextraction;

import com.renrilin.backup.CompressionCode;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

public final class BlockDataTransformResult {

    public static final BlockDataTransformResult UNSUCCESSFUL = new Builder().build();

    private final ByteBuffer sourceBlockData;
    private final int sourceLength;
    private final MD5Value sourceChecksum;
    private final ByteBuffer transformedBlockData;
    private final int transformedBlockDataLength;
    private final MD5Value transformedBlockDataChecksum;
    private final CompressionCode compressionCode;
    /**
     * Only the source side is filled in.
     */
    private final boolean partial;

    private BlockDataTransformResult(Builder builder) {
        sourceBlockData = builder.sourceBlockData;
        sourceLength = builder.sourceLength;
        sourceChecksum = builder.sourceChecksum;
        transformedBlockData = builder.transformedBlockData;
        transformedBlockDataLength = builder.transformedBlockDataLength;
        transformedBlockDataChecksum = builder.transformedBlockDataChecksum;
        compressionCode = builder.compressionCode;
        partial = builder.partial;
    }

    public boolean isSuccessful() {
        return sourceBlockData != null && sourceChecksum != null && (partial || transformedBlockData != null);
    }

    public ByteBuffer getSourceBlockData() {
        return sourceBlockData;
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public ByteBuffer getTransformedBlockData() {
        return transformedBlockData;
    }

    public int getTransformedBlockDataLength() {
        return transformedBlockDataLength;
    }

    public MD5Value getTransformedBlockDataChecksum() {
        return transformedBlockDataChecksum;
    }

    public CompressionCode getCompressionCode() {
        return compressionCode;
    }

    public static final class Builder {
        private ByteBuffer sourceBlockData;
        private int sourceLength;
        private MD5Value sourceChecksum;
        private ByteBuffer transformedBlockData;
        private int transformedBlockDataLength;
        private MD5Value transformedBlockDataChecksum;
        private CompressionCode compressionCode = CompressionCode.NO_COMPRESSION;
        private boolean partial;

        public Builder sourceBlockData(ByteBuffer sourceBlockData) {
            this.sourceBlockData = sourceBlockData;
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

        Builder transformedBlockData(ByteBuffer transformedBlockData) {
            this.transformedBlockData = transformedBlockData;
            return this;
        }

        Builder transformedBlockDataLength(int transformedBlockDataLength) {
            this.transformedBlockDataLength = transformedBlockDataLength;
            return this;
        }

        Builder transformedBlockDataChecksum(MD5Value transformedBlockDataChecksum) {
            this.transformedBlockDataChecksum = transformedBlockDataChecksum;
            return this;
        }

        public Builder partial(boolean partial) {
            this.partial = partial;
            return this;
        }

        public BlockDataTransformResult build() {
            return new BlockDataTransformResult(this);
        }
    }
}
