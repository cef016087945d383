package com.renrilin.engine.v3.messages;

/**
 * A block of file data or metadata as it is sent to or received from a destination.
 */
public class TransportBlock {

    private final TransportBlockMetadata transportBlockMetadata;
    private final byte[] blockData;

    public TransportBlock(TransportBlockMetadata transportBlockMetadata, byte[] blockData) {
        this.transportBlockMetadata = transportBlockMetadata;
        this.blockData = blockData;
    }

    public TransportBlockMetadata getTransportBlockMetadata() {
        return transportBlockMetadata;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    @Override
    public String toString() {
        return "TransportBlock[" + transportBlockMetadata + "]";
    }
}
