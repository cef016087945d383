package com.renrilin.engine.v3.messages;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.CompressionCode;
import com.renrilin.crypto.MD5Value;

/**
 * What a transported block is: its checksums and lengths before (source) and after (transport)
 * compression and encryption, and how it was transformed.
 */
public class TransportBlockMetadata {

    private final BackupCiphers.CipherCode cipherCode;
    private final CompressionCode compressionCode;
    private final boolean metadata;
    private final boolean deduplicated;
    private final MD5Value sourceChecksum;
    private final int sourceLength;
    private final MD5Value transportChecksum;
    private final int transportLength;

    private TransportBlockMetadata(Builder builder) {
        this.cipherCode = builder.cipherCode;
        this.compressionCode = builder.compressionCode;
        this.metadata = builder.metadata;
        this.deduplicated = builder.deduplicated;
        this.sourceChecksum = builder.sourceChecksum;
        this.sourceLength = builder.sourceLength;
        this.transportChecksum = builder.transportChecksum;
        this.transportLength = builder.transportLength;
    }

    public BackupCiphers.CipherCode getCipherCode() {
        return cipherCode;
    }

    public CompressionCode getCompressionCode() {
        return compressionCode;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isDeduplicated() {
        return deduplicated;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public int getSourceLength() {
        return sourceLength;
    }

    public MD5Value getTransportChecksum() {
        return transportChecksum;
    }

    public int getTransportLength() {
        return transportLength;
    }

    @Override
    public String toString() {
        return "TransportBlockMetadata[source=" + sourceChecksum + "/" + sourceLength + ", transport=" + transportChecksum
                + "/" + transportLength + ", cipher=" + cipherCode + ", compression=" + compressionCode + ", metadata="
                + metadata + ", deduplicated=" + deduplicated + "]";
    }

    public static class Builder {
        private BackupCiphers.CipherCode cipherCode;
        private CompressionCode compressionCode;
        private boolean metadata;
        private boolean deduplicated;
        private MD5Value sourceChecksum;
        private int sourceLength;
        private MD5Value transportChecksum;
        private int transportLength;

        public Builder cipherCode(BackupCiphers.CipherCode cipherCode) {
            this.cipherCode = cipherCode;
            return this;
        }

        public Builder compressionCode(CompressionCode compressionCode) {
            this.compressionCode = compressionCode;
            return this;
        }

        public Builder isMetadata(boolean metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder isDeduplicated(boolean deduplicated) {
            this.deduplicated = deduplicated;
            return this;
        }

        public Builder sourceChecksum(MD5Value sourceChecksum) {
            this.sourceChecksum = sourceChecksum;
            return this;
        }

        public Builder sourceLength(int sourceLength) {
            this.sourceLength = sourceLength;
            return this;
        }

        public Builder transportChecksum(MD5Value transportChecksum) {
            this.transportChecksum = transportChecksum;
            return this;
        }

        public Builder transportLength(int transportLength) {
            this.transportLength = transportLength;
            return this;
        }

        public TransportBlockMetadata build() {
            return new TransportBlockMetadata(this);
        }
    }
}
