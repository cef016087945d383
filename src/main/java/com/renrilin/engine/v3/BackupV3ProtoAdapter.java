package com.renrilin.engine.v3;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.CompressionCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.protos.shared.RestoreStructure;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.renrilin.utils.Pair;
import com.google.protobuf.ByteString;

/**
 * Converts the V3 engine's blocks and restore jobs to and from their proto messages.
 */
public final class BackupV3ProtoAdapter {

    private BackupV3ProtoAdapter() {
    }

    public static BackupStructure.TransportBlock toProto(TransportBlock block) {
        TransportBlockMetadata m = block.getTransportBlockMetadata();
        BackupStructure.TransportBlock.Builder builder = BackupStructure.TransportBlock.newBuilder()
                .setSourceChecksum(ByteString.copyFrom(m.getSourceChecksum().array()))
                .setSourceLength(m.getSourceLength())
                .setTransportChecksum(ByteString.copyFrom(m.getTransportChecksum().array()))
                .setTransportLength(m.getTransportLength())
                .setCompressionCode(m.getCompressionCode().getByteCode())
                .setCipherCode(m.getCipherCode().getCode())
                .setIsMetadata(m.isMetadata())
                .setIsDeduplicated(m.isDeduplicated());
        if (block.getBlockData() != null) {
            builder.setBlockData(ByteString.copyFrom(block.getBlockData()));
        }
        return builder.build();
    }

    /**
     * A block received from the destination over the session.
     */
    public static TransportBlock fromProto(IMessageSession session, BackupStructure.TransportBlock proto) {
        TransportBlockMetadata metadata = new TransportBlockMetadata.Builder()
                .sourceChecksum(new MD5Value(proto.getSourceChecksum().toByteArray()))
                .sourceLength((int) proto.getSourceLength())
                .transportChecksum(new MD5Value(proto.getTransportChecksum().toByteArray()))
                .transportLength((int) proto.getTransportLength())
                .compressionCode(compressionCode(proto.getCompressionCode()))
                .cipherCode(BackupCiphers.CipherCode.fromCode((byte) proto.getCipherCode()))
                .isMetadata(proto.getIsMetadata())
                .isDeduplicated(proto.getIsDeduplicated())
                .build();
        return new TransportBlock(metadata, proto.hasBlockData() ? proto.getBlockData().toByteArray() : null);
    }

    private static CompressionCode compressionCode(int byteCode) {
        for (CompressionCode code : CompressionCode.values()) {
            if (code.getByteCode() == byteCode) {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown compression code " + byteCode);
    }

    /**
     * The job names the selected paths of its restore groups by file id. The message holds one plan
     * and one point in time, those of the first selected path that has a plan.
     */
    public static RestoreStructure.SecureRestoreJob toProto(SecureRestoreJob job) {
        RestoreStructure.SecureRestoreJob.Builder builder = RestoreStructure.SecureRestoreJob.newBuilder()
                .setRestoreJobId(job.getRestoreJob().getRestoreId());
        for (RestoreJob.RestoreGroup group : job.getRestoreJob().getRestoreGroups()) {
            for (Path path : group.getPathSet().getAllSelectedPaths()) {
                PlanUid planUid = path.getPlanUid();
                if (planUid == null) {
                    continue;
                }
                if (!builder.hasPlanUid()) {
                    builder.setPlanUid(planUid.asPrimitive()).setTimestamp(group.getTimestamp());
                }
                builder.addFileIds(ByteString.copyFrom(FileId.getFileId(planUid, path.getSafePath()).array()));
            }
        }
        return builder.build();
    }

    public static Pair<PlanUid, FileId> fromProtoPlanFilePair(PlanAdministrationStructure.PlanFilePair proto) {
        return Pair.of(PlanUid.of(proto.getPlanUid()), new FileId(proto.getFileId().toByteArray()));
    }
}
