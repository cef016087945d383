/*
 * Send task that carries one TransportBlock. Its reported size is a fixed estimate of object
 * overhead plus the length of the block's data.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;

public class BlockSendTask extends AbstractSendTask {
    private final TransportBlock block;

    public BlockSendTask(BackupDataPipeTransaction transaction, TransportBlock block) {
        super(transaction);
        this.block = block;
    }

    // 16 object + 32 instance + 16 BackupDataPipeTransaction + 12 TransportBlock
    @Override
    public int size() {
        // 76 is the sum of the estimates listed above (16 + 32 + 16 + 12). A block holding 1000
        // data bytes reports 1076, and a block whose data array is null reports 76.
        int length = 76;
        if (block.getBlockData() != null) {
            length += block.getBlockData().length;
        }
        return length;
    }

    public TransportBlock getTransportBlock() {
        return block;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BlockSendTask [block=");
        builder.append(block);
        builder.append("]");
        return builder.toString();
    }
}
