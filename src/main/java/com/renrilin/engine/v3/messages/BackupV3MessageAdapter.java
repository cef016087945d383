package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.BackupV3ProtoAdapter;
import com.renrilin.messaging.ISession;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.shared.v3.BackupStructure;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.function.Supplier;

/**
 * Builds the proto message that carries a file data delivery to the destination of a session.
 */
public class BackupV3MessageAdapter {

    private final Supplier<? extends ISession> sessionSupplier;

    public BackupV3MessageAdapter(Supplier<? extends ISession> sessionSupplier) {
        this.sessionSupplier = sessionSupplier;
    }

    public Message toProto(FileDataDelivery delivery) {
        BackupMessages.BackupClientV3FileDataMessage.Builder builder = BackupMessages.BackupClientV3FileDataMessage
                .newBuilder()
                .setTargetGuid(sessionSupplier.get().getRemotePeer().getGuid());
        for (FileDataItem item : delivery.getFileDataItems()) {
            builder.addFileDataItems(toProto(item));
        }
        return builder.build();
    }

    private static BackupStructure.FileDataItem toProto(FileDataItem item) {
        BackupStructure.FileDataItem.Builder builder = BackupStructure.FileDataItem.newBuilder()
                .setPlanUid(item.getPlanUid())
                .setTxId(item.getTxId());
        if (item.getFileVersionInfo() != null) {
            builder.setFileVersionInfo(toProto(item.getFileVersionInfo()));
        }
        for (TransportBlock block : item.getTransportBlocks()) {
            builder.addTransportBlocks(BackupV3ProtoAdapter.toProto(block));
        }
        return builder.build();
    }

    private static BackupStructure.FileVersionInfo toProto(FileVersionInfo info) {
        BackupStructure.FileVersionInfo.Builder builder = BackupStructure.FileVersionInfo.newBuilder()
                .setFileId(ByteString.copyFrom(info.getFileId().array()))
                .setParentFileId(ByteString.copyFrom(info.getParentFileId().array()))
                .setFileType(info.getFileType().name())
                .setCipherCode(info.getCipherCode().getCode())
                .setMetadataOnly(info.isMetadataOnly())
                .setSourceChecksumMd5(ByteString.copyFrom(info.getSourceChecksumMD5().array()))
                .setSourceChecksumSha256(ByteString.copyFrom(info.getSourceChecksumSHA256().getArray()))
                .setSourceLastModified(info.getSourceLastModified())
                .setSourceLength(info.getSourceLength())
                .setIsMarkedForPruning(info.getIsMarkedForPruning())
                .setVersionTimestamp(info.getVersionTimestamp());
        if (info.getEncryptedPath() != null) {
            builder.setEncryptedPath(ByteString.copyFrom(info.getEncryptedPath()));
        }
        if (info.getUserUid() != null) {
            builder.setUserUid(info.getUserUid());
        }
        info.getSourceBlocksChecksum().ifPresent(c -> builder.setSourceBlocksChecksum(ByteString.copyFrom(c.array())));
        info.getMetadataBlockInfo().ifPresent(b -> builder.setMetadataBlockInfo(BackupStructure.TransportBlockInfo
                .newBuilder().setChecksum(ByteString.copyFrom(b.getChecksum().array())).setLength(b.getLength())));
        return builder.build();
    }
}
