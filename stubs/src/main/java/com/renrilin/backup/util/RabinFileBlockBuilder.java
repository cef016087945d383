// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Cuts the bytes pushed into it into content-defined blocks: a Rabin-Karp rolling hash over the
 * last 48 bytes marks a block end where its low bits are all ones, so an insertion only moves the
 * ends near it. A block is at least {@link #MIN_BLOCK_SIZE} bytes (except the last of a file) and
 * at most 16 times that; the expected size grows with the size factor. {@link #end()} ends the
 * file.
 */
public class RabinFileBlockBuilder {

    /** The smallest block, and the size the file is read in. */
    public static final int MIN_BLOCK_SIZE = 16 * 1024;

    private static final int WINDOW = 48;
    private static final long PRIME = 1099511628211L;

    /** A cut block; its data is valid until it is released. */
    public static final class RabinBlock {
        private final ByteBuffer blockData;

        RabinBlock(ByteBuffer blockData) {
            this.blockData = blockData;
        }

        public ByteBuffer getBlockData() {
            return blockData;
        }

        /** The handler is done with the data; the builder may reuse its buffer. */
        public void releaseBlock() {
            blockData.limit(0);
        }
    }

    private final RabinBlockHandler handler;
    private final long boundaryMask;
    private final byte[] block;
    private final byte[] window = new byte[WINDOW];
    private final long outFactor;
    private int blockLength;
    private int windowPos;
    private long hash;

    public RabinFileBlockBuilder(RabinBlockHandler handler, int sizeFactor) {
        this.handler = handler;
        this.boundaryMask = Long.highestOneBit(4L * MIN_BLOCK_SIZE * Math.max(1, sizeFactor)) - 1;
        this.block = new byte[16 * MIN_BLOCK_SIZE * Math.max(1, sizeFactor)];
        long factor = 1;
        for (int i = 0; i < WINDOW; i++) {
            factor *= PRIME;
        }
        this.outFactor = factor;
    }

    public void push(byte[] data, int length) throws RabinBlockHandlerException {
        for (int i = 0; i < length; i++) {
            final byte b = data[i];
            block[blockLength++] = b;
            hash = hash * PRIME + (b & 0xFF) - outFactor * (window[windowPos] & 0xFF);
            window[windowPos] = b;
            windowPos = (windowPos + 1) % WINDOW;
            if ((blockLength >= MIN_BLOCK_SIZE && (hash & boundaryMask) == boundaryMask) || blockLength == block.length) {
                emit();
            }
        }
    }

    /** The file ended: its last (maybe short) block goes out and the state starts over. */
    public void end() throws RabinBlockHandlerException {
        if (blockLength > 0) {
            emit();
        }
    }

    private void emit() throws RabinBlockHandlerException {
        final RabinBlock rabinBlock = new RabinBlock(ByteBuffer.wrap(block, 0, blockLength).slice());
        blockLength = 0;
        hash = 0;
        windowPos = 0;
        Arrays.fill(window, (byte) 0);
        handler.handleBlock(rabinBlock);
    }
}
