// Stand-in for the vendor's data extraction library, written from its callers: turns source blocks into the encrypted blocks sent to a destination. Blocks are not compressed.
package com.renrilin.dataextraction;

import com.renrilin.crypto.CryptoException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

import java.nio.ByteBuffer;

public final class BlockDataTransformer {

    private static final Logger log = LoggerFactory.getLogger(BlockDataTransformer.class, "V3E::");

    private BlockDataTransformer() {
    }

    public static BlockDataTransformResult transform(ByteBuffer sourceBlock, PlanArchiveSpec planArchiveSpec) {
        DataChecksumResult checksum = DataChecksummer.sourceBlockChecksum(sourceBlock, planArchiveSpec);
        if (!checksum.isSuccessful()) {
            return BlockDataTransformResult.UNSUCCESSFUL;
        }
        BlockDataTransformResult partial = new BlockDataTransformResult.Builder().sourceBlockData(sourceBlock)
                .sourceLength(sourceBlock.remaining())
                .sourceChecksum(checksum.getMd5())
                .partial(true)
                .build();
        return transformPartialResult(partial, planArchiveSpec);
    }

    /**
     * Encrypts the source block of a partial result with the plan's cipher.
     */
    public static BlockDataTransformResult transformPartialResult(BlockDataTransformResult partialResult,
            PlanArchiveSpec planArchiveSpec) {
        ByteBuffer source = partialResult.getSourceBlockData().duplicate();
        byte[] sourceBytes = new byte[source.remaining()];
        source.get(sourceBytes);
        try {
            byte[] encrypted = planArchiveSpec.getCipherPair().encrypt(sourceBytes);
            return new BlockDataTransformResult.Builder().sourceBlockData(partialResult.getSourceBlockData())
                    .sourceLength(partialResult.getSourceLength())
                    .sourceChecksum(partialResult.getSourceChecksum())
                    .transformedBlockData(ByteBuffer.wrap(encrypted))
                    .transformedBlockDataLength(encrypted.length)
                    .transformedBlockDataChecksum(DataChecksummer.sourceBlockChecksum(encrypted, planArchiveSpec).getMd5())
                    .build();
        } catch (CryptoException e) {
            log.warn("Unable to encrypt block sourceChecksum={}", partialResult.getSourceChecksum(), e);
            return BlockDataTransformResult.UNSUCCESSFUL;
        }
    }
}
