/*
 * Builds validation request messages for one backup plan and sends each one to a remote peer,
 * waiting for the matching typed response. Every request carries the plan uid taken from the
 * backup session id. Some requests add the data-key checksum, a secure-path list, block checksums
 * or a paging token. All public-facing methods go through the private sendRequest, so they share
 * one failure rule: a null return means the exchange did not succeed or no response arrived, and
 * callers must check for it. The class keeps no state of its own apart from its static logger.
 */
package com.renrilin.engine.v3.datasession.backup.validation;

import static com.ixlatra.common.peer.BlockingRequester.Result.SUCCESS;
import static com.renrilin.messaging.telemetry.MessageHandlingTelemeter.noOpTelemeter;

import com.ixlatra.common.peer.BlockingRequester;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.SecurePath;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.RequestProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.RemotePeer;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.protos.shared.common.CoreStructure;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.BlockContainmentCheckResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.CompleteValidationRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.CompleteValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.DeletedFilesRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.DeletedFilesResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.FileChainClearRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.FileChainClearResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.LatestFileVersionsRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.LatestFileVersionsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsClearRequest;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsClearResponse;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsRetrieveRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.MaintRemovedItemsRetrieveResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SentBlockChecksumsRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SentBlockChecksumsResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartValidationRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.StartValidationResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SyncDataKeyPropertiesRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.SyncDataKeyPropertiesResponseMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.ValidationSyncRequestMessage;
import com.renrilin.protos.shared.v3.ValidationMessages.ValidationSyncResponseMessage;
import com.renrilin.protos.shared.v3.ValidationStructure;
import com.renrilin.protos.shared.v3.ValidationStructure.ItemType;
import com.renrilin.protos.shared.v3.ValidationStructure.MinimalBlockInfo;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ValidationMessenger {
    private static final Logger log = LoggerFactory.getLogger(ValidationMessenger.class, "V3E::");

    /**
     * Sends one request and blocks the calling thread until the BlockingRequester finishes. It
     * returns null in two cases, each logged with the request class, the expected response class
     * and the result name: when the result is anything other than SUCCESS, and when the result is
     * SUCCESS but no response wrapper came back.
     */
    private <R extends Message> R sendRequest(Message req, Class<R> respType, RemotePeer peer) {
        ProtoWrapper wrapper = ProtoFactory.wrapMessage(req);
        // Only a message that ProtoFactory wraps as a RequestProtoWrapper can be sent; any other
        // wrapper makes this throw DebugRuntimeException before anything goes on the wire.
        if (!(wrapper instanceof RequestProtoWrapper request)) {
            throw new DebugRuntimeException();
        }
        // A new requester is built for every call, and telemetry is turned off with the no-op
        // telemeter; respType is handed over as the expected response class.
        BlockingRequester<RequestProtoWrapper, ResponseProtoWrapper> blockingRequester = new BlockingRequester<>(peer, request, respType, noOpTelemeter());
        blockingRequester.sendAndBlock();
        BlockingRequester.Result result = blockingRequester.getResult();
        if (result != SUCCESS) {
            log.warn("Unsuccessful sendAndBlock.  req={}, expected={}, resultType={}", req.getClass().getName(), respType.getName(), result.name());
            return null;
        }
        ResponseProtoWrapper respWrapper = blockingRequester.getResponseMessage();
        if (respWrapper == null) {
            log.warn("sendAndBlock marked success with null proto wrapper response, req={}, expected={}, resultType={}", req.getClass().getName(), respType.getName(), result.name());
            return null;
        }
        // Because of erasure this cast is unchecked, so a response of the wrong class would fail
        // with ClassCastException where the caller assigns it, not inside this method.
        return (R) respWrapper.getMessage();
    }

    @Deprecated
    SyncDataKeyPropertiesResponseMessage sendSyncDataKeyPropertiesRequestMessage(
        final BackupSessionId backupSessionId,
        final PlanArchiveSpec planArchiveSpec,
        final SecurityKeyType securityKeyType,
        final RemotePeer peer) {
        // The checksum is a byte copy of the hash of the plan's data key. The key type is
        // converted by enum name, so a SecurityKeyType name missing from the proto enum makes
        // valueOf throw IllegalArgumentException.
        var request = SyncDataKeyPropertiesRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .setSecureDataKeyChecksum(ByteString.copyFrom(planArchiveSpec.getBackupCiphers().getDataKey().getHash().getBytes()))
            .setSecurityKeyType(CoreStructure.SecurityKeyType.valueOf(securityKeyType.name()))
            .build();
        return sendRequest(request, SyncDataKeyPropertiesResponseMessage.class, peer);
    }

    /**
     * Variant without paths: the request goes out with updateSecurePathSet false and no
     * secure-path entries.
     */
    ValidationSyncResponseMessage sendValidationSyncRequestMessage(
        final BackupSessionId backupSessionId,
        final PlanArchiveSpec planArchiveSpec,
        final SecurityKeyType securityKeyType,
        final RemotePeer peer) {
        return sendValidationSyncRequestMessage(backupSessionId, planArchiveSpec, securityKeyType, peer, Optional.empty());
    }

    /**
     * Variant with paths: Optional.of throws NullPointerException if securePathSet is null, and
     * the request always goes out with updateSecurePathSet true.
     */
    ValidationSyncResponseMessage sendValidationSyncRequestMessage(
        final BackupSessionId backupSessionId,
        final PlanArchiveSpec planArchiveSpec,
        final SecurityKeyType securityKeyType,
        final RemotePeer peer,
        final SecurePathSet securePathSet) {
        return sendValidationSyncRequestMessage(backupSessionId, planArchiveSpec, securityKeyType, peer, Optional.of(securePathSet));
    }

    /**
     * Shared body of both sync overloads. It sends the same plan uid, data-key checksum and
     * key-type fields as the key-properties request, plus the optional secure-path list.
     */
    private ValidationSyncResponseMessage sendValidationSyncRequestMessage(
        final BackupSessionId backupSessionId,
        final PlanArchiveSpec planArchiveSpec,
        final SecurityKeyType securityKeyType,
        final RemotePeer peer,
        final Optional<SecurePathSet> securePathSet) {
        var messageBuilder = ValidationSyncRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .setSecureDataKeyChecksum(ByteString.copyFrom(planArchiveSpec.getBackupCiphers().getDataKey().getHash().getBytes()))
            .setSecurityKeyType(CoreStructure.SecurityKeyType.valueOf(securityKeyType.name()));

        // The flag reflects only whether a set was supplied. An empty set still sends true with
        // zero paths, so the peer can tell "replace with nothing" apart from "no update".
        messageBuilder.setUpdateSecurePathSet(securePathSet.isPresent());
        if (securePathSet.isPresent()) {
            // Each path is sent with its selected flag, one entry per element of getAllPaths().
            for (SecurePath securePath : securePathSet.get().getAllPaths()) {
                ValidationStructure.SecurePath securePathStruct = ValidationStructure.SecurePath.newBuilder()
                    .setPath(securePath.getPath())
                    .setSelected(securePath.isSelected())
                    .build();

                messageBuilder.addSecurePath(securePathStruct);
            }
        }
        return sendRequest(messageBuilder.build(), ValidationSyncResponseMessage.class, peer);
    }

    /**
     * Start, complete and file-chain-clear requests each carry only the plan uid and differ only
     * in the message type sent and expected back.
     */
    StartValidationResponseMessage sendStartValidationRequest(final BackupSessionId backupSessionId, RemotePeer peer) {
        var request = StartValidationRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .build();
        return sendRequest(request, StartValidationResponseMessage.class, peer);
    }

    CompleteValidationResponseMessage sendCompleteValidationRequest(final BackupSessionId backupSessionId, RemotePeer peer) {
        var request = CompleteValidationRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .build();
        return sendRequest(request, CompleteValidationResponseMessage.class, peer);
    }

    FileChainClearResponseMessage sendFileChainClearRequest(final BackupSessionId backupSessionId, RemotePeer peer) {
        var request = FileChainClearRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .build();
        return sendRequest(request, FileChainClearResponseMessage.class, peer);
    }

    BlockContainmentCheckResponseMessage sendBlockContainmentCheckRequest(
        final BackupSessionId backupSessionId,
        final FileChainReconciler.SentBlockChecksumsBatch batch,
        RemotePeer peer) {

        // Each entry's backing array is copied whole into a MinimalBlockInfo that has only the
        // source checksum set. An empty batch still sends a request, just with no checksums.
        List<MinimalBlockInfo> infos = batch.sentBlockChecksums.stream().map(x -> MinimalBlockInfo.newBuilder()
            .setSrcBlockChecksum(ByteString.copyFrom(x.array()))
            .build()).collect(Collectors.toList());

        var request = BlockContainmentCheckRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .addAllBlockChecksums(infos)
            .build();
        return sendRequest(request, BlockContainmentCheckResponseMessage.class, peer);
    }

    MaintRemovedItemsRetrieveResponseMessage sendMaintRemovedItemsRetrieveRequest(
        final BackupSessionId backupSessionId,
        final Integer startEntryNum,
        final ItemType startEntryType,
        RemotePeer peer) {
        var requestBuilder = MaintRemovedItemsRetrieveRequestMessage.newBuilder();

        requestBuilder.setPlanUid(backupSessionId.getPlanUid().asPrimitive());

        // With a null startEntryNum both start fields stay unset, and the entry type is never sent
        // without a number. When a number is given, the type is set from startEntryType as passed.
        if (startEntryNum != null) {
            requestBuilder.setStartEntryNum(startEntryNum);
            requestBuilder.setStartEntryType(startEntryType);
        }

        return sendRequest(requestBuilder.build(), MaintRemovedItemsRetrieveResponseMessage.class, peer);
    }

    /**
     * Carries only the plan uid, like the other clear request above.
     */
    MaintRemovedItemsClearResponse sendMaintRemovedItemsClearRequest(final BackupSessionId backupSessionId, RemotePeer peer) {
        var request = MaintRemovedItemsClearRequest.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .build();
        return sendRequest(request, MaintRemovedItemsClearResponse.class, peer);
    }

    /**
     * The long page token is always set, including zero, so the caller decides which page to ask
     * for.
     */
    SentBlockChecksumsResponseMessage sendSentBlockChecksumsRequest(final BackupSessionId backupSessionId, long pageToken, RemotePeer peer) {
        var request = SentBlockChecksumsRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .setPageToken(pageToken)
            .build();
        return sendRequest(request, SentBlockChecksumsResponseMessage.class, peer);
    }

    LatestFileVersionsResponseMessage sendLatestFileVersionsRequestMessage(
        final BackupSessionId backupSessionId,
        final ByteString pageToken,
        RemotePeer peer) {
        // Unlike the deleted-files request below, this one sets the token without a null check,
        // and generated protobuf setters throw NullPointerException on null, so callers must pass
        // a non-null ByteString such as ByteString.EMPTY.
        var request = LatestFileVersionsRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive())
            .setPageToken(pageToken)
            .build();
        return sendRequest(request, LatestFileVersionsResponseMessage.class, peer);
    }

    DeletedFilesResponseMessage sendDeletedFilesRequestMessage(
        final BackupSessionId backupSessionId,
        final ByteString pageToken,
        RemotePeer peer) {
        var builder = DeletedFilesRequestMessage.newBuilder()
            .setPlanUid(backupSessionId.getPlanUid().asPrimitive());
        // A null token leaves the field unset instead of failing, so callers may pass null here.
        if (pageToken != null) {
            builder.setPageToken(pageToken);
        }
        DeletedFilesRequestMessage request = builder.build();
        return sendRequest(request, DeletedFilesResponseMessage.class, peer);
    }
}
