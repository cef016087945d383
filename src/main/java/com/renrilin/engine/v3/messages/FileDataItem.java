package com.renrilin.engine.v3.messages;

import java.util.List;

/**
 * The blocks of one backup transaction sent together, with the file version when the transaction
 * completes with them.
 */
public class FileDataItem {

    private final long planUid;
    private final long txId;
    private final FileVersionInfo fileVersionInfo;
    private final List<TransportBlock> transportBlocks;

    private FileDataItem(Builder builder) {
        this.planUid = builder.planUid;
        this.txId = builder.txId;
        this.fileVersionInfo = builder.fileVersionInfo;
        this.transportBlocks = builder.transportBlocks == null ? List.of() : List.copyOf(builder.transportBlocks);
    }

    public long getPlanUid() {
        return planUid;
    }

    public long getTxId() {
        return txId;
    }

    /**
     * The completed file version, or null when more blocks of the transaction follow.
     */
    public FileVersionInfo getFileVersionInfo() {
        return fileVersionInfo;
    }

    public List<TransportBlock> getTransportBlocks() {
        return transportBlocks;
    }

    @Override
    public String toString() {
        return "FileDataItem[planUid=" + planUid + ", txId=" + txId + ", blocks=" + transportBlocks.size()
                + ", fileVersionInfo=" + fileVersionInfo + "]";
    }

    public static class Builder {
        private long planUid;
        private long txId;
        private FileVersionInfo fileVersionInfo;
        private List<TransportBlock> transportBlocks;

        public Builder withPlanUid(long planUid) {
            this.planUid = planUid;
            return this;
        }

        public Builder withTxId(long txId) {
            this.txId = txId;
            return this;
        }

        public Builder withFileVersionInfo(FileVersionInfo fileVersionInfo) {
            this.fileVersionInfo = fileVersionInfo;
            return this;
        }

        public Builder withTransportBlock(List<TransportBlock> transportBlocks) {
            this.transportBlocks = transportBlocks;
            return this;
        }

        public FileDataItem build() {
            return new FileDataItem(this);
        }
    }
}
