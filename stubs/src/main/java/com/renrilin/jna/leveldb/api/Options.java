// Stand-in for the vendor's LevelDB binding, written from its callers: the open options, handed on to org.iq80.leveldb.
package com.renrilin.jna.leveldb.api;

import org.iq80.leveldb.DBComparator;

public final class Options {

    public enum CompressionType {
        NONE(org.iq80.leveldb.CompressionType.NONE);

        private final org.iq80.leveldb.CompressionType iq80Type;

        CompressionType(org.iq80.leveldb.CompressionType iq80Type) {
            this.iq80Type = iq80Type;
        }
    }

    private final org.iq80.leveldb.Options iq80Options;
    private final boolean readOnly;
    private final boolean sync;

    private Options(Builder builder) {
        iq80Options = builder.options;
        readOnly = builder.readOnly;
        sync = builder.sync;
    }

    public static Builder builder() {
        return new Builder();
    }

    org.iq80.leveldb.Options toIq80Options() {
        return iq80Options;
    }

    boolean isReadOnly() {
        return readOnly;
    }

    boolean isSync() {
        return sync;
    }

    public static final class Builder {
        private final org.iq80.leveldb.Options options = new org.iq80.leveldb.Options();
        private boolean readOnly;
        private boolean sync;

        private Builder() {
        }

        public Builder blockCacheSize(long bytes) {
            options.cacheSize(bytes);
            return this;
        }

        public Builder comparator(DBComparator comparator) {
            options.comparator(comparator);
            return this;
        }

        public Builder compressionType(CompressionType compressionType) {
            options.compressionType(compressionType.iq80Type);
            return this;
        }

        public Builder createIfMissing(boolean createIfMissing) {
            options.createIfMissing(createIfMissing);
            return this;
        }

        public Builder maxOpenFiles(int maxOpenFiles) {
            options.maxOpenFiles(maxOpenFiles);
            return this;
        }

        public Builder paranoidChecks(boolean paranoidChecks) {
            options.paranoidChecks(paranoidChecks);
            return this;
        }

        /**
         * org.iq80.leveldb has no read-only mode; the DB refuses writes itself.
         */
        public Builder readOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

        public Builder sync(boolean sync) {
            this.sync = sync;
            return this;
        }

        public Builder verifyChecksums(boolean verifyChecksums) {
            options.verifyChecksums(verifyChecksums);
            return this;
        }

        public Builder writeBufferSize(int writeBufferSize) {
            options.writeBufferSize(writeBufferSize);
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }
}
