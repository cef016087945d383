/*
 * Receives backup server v3 messages and v1 plan-query responses on a peer session and turns each
 * into one call on the handler. sessionStartUp registers this agent, through a single
 * MessageReceiverProxy, as the receiver for each listed message class, and a receiveMessage
 * overload exists for each of those types. The connect, ready, not-ready, archive-size and
 * plan-query overloads wrap their handler call in an AlwaysExecutedMessageReceiptWork handed to
 * msgReceiptExecutor. The restore and archive-search overloads call the handler directly on the
 * receiving thread. The three plan-query overloads need a BackupId as the context of a
 * ResponseProtoWrapper, and they look up the plan's TargetComputerUsage in socialNetwork before
 * building a BackupQueryData.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupData;
import com.renrilin.engine.v3.messages.TransportBlock;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessageSession;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.ResponseProtoWrapper;
import com.renrilin.messaging.peer.IPeerAgent;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.shared.v3.BackupReadyMessages;
import com.renrilin.service.MessageReceiptExecutor;
import com.renrilin.utils.Pair;
import com.google.protobuf.Message;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Messaging agent that receives backup client v3 messages and passes their contents on to an
 * IBackupClientV3MessageHandler.
 */
public class BackupClientV3MessagingAgent implements IPeerAgent {
    private static final Logger log = LoggerFactory.getLogger(BackupClientV3MessagingAgent.class);

    /** Used to map BackupId to TargetComputerUsage */
    private final SocialNetworkModel socialNetwork;

    /**
     * Every receiveMessage overload ends in exactly one call on this handler, unless decoding
     * throws first.
     */
    private final IBackupClientV3MessageHandler handler;

    /**
     * Only the connect, ready, not-ready, archive-size and plan-query overloads submit work here;
     * the restore and archive-search overloads bypass it.
     */
    private final MessageReceiptExecutor msgReceiptExecutor;

    /**
     * @param socialNetwork
     *            is the local cache of the network configuration (TargetComputerUsages, other computers, etc)
     * @param handler
     *            receives the contents of the incoming messages
     * @param msgReceiptExecutor
     *            runs the work for received messages
     */
    public BackupClientV3MessagingAgent(SocialNetworkModel socialNetwork, IBackupClientV3MessageHandler handler,
                    MessageReceiptExecutor msgReceiptExecutor) {
        // A null argument fails here at construction rather than later, when the first message
        // arrives.
        this.socialNetwork = Objects.requireNonNull(socialNetwork);
        this.handler = Objects.requireNonNull(handler);
        this.msgReceiptExecutor = Objects.requireNonNull(msgReceiptExecutor);
    }

    //
    // begin IPeerAgent
    //

    @Override
    public void sessionStartUp(ISession session) throws AgentStartUpException {
        // One proxy instance is shared by every registration below, so all of these message types
        // reach this same agent.
        MessageReceiverProxy defaultProxy = new MessageReceiverProxy(this);
        // A message class missing from this list is never delivered to its receiveMessage
        // overload, so a new overload also needs a registration here.
        session.setMessageReceiver(defaultProxy, BackupConnectMessages.BackupClientV3ConnectResponseMessage.class);
        session.setMessageReceiver(defaultProxy, BackupReadyMessages.BackupServerV3ReadyMessage.class);
        session.setMessageReceiver(defaultProxy, BackupReadyMessages.BackupServerV3NotReadyMessage.class);
        // v1
        session.setMessageReceiver(defaultProxy, PlanAdministrationMessages.GetPlanFileChildrenResponse.class);
        session.setMessageReceiver(defaultProxy, PlanAdministrationMessages.GetPlanFileVersionsResponse.class);
        session.setMessageReceiver(defaultProxy, RestoreMessages.FileTreeMetadataResponse.class);
        // restore
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStartedMessage.class);
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStoppedMessage.class);
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreNotReadyMessage.class);
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreStartedMessage.class);
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreFailedMessage.class);
        session.setMessageReceiver(defaultProxy,
                        com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreBackupDataMessage.class);
        // archive size updates
        session.setMessageReceiver(defaultProxy, BackupMessages.BackupServerV3ArchiveSizeUpdateMessage.class);
        // archive search
        session.setMessageReceiver(defaultProxy, ArchiveSearchMessages.CreateSearchArchiveJobResponseMessage.class);
        session.setMessageReceiver(defaultProxy, ArchiveSearchMessages.GetSearchArchiveJobResponseMessage.class);
        session.setMessageReceiver(defaultProxy, ArchiveSearchMessages.CancelSearchArchiveJobResponseMessage.class);
    }

    /**
     * Teardown does nothing, so the receivers registered in sessionStartUp are not removed by this
     * agent.
     */
    @Override
    public void sessionTearDown(ISession session) throws AgentTearDownException {
        // nothing to do here
    }

    //
    // end IPeerAgent
    //

    public void receiveMessage(ProtoWrapper wrapper,
                    final BackupConnectMessages.BackupClientV3ConnectResponseMessage msg) {
        // The handler call lives in doWork, so it runs when msgReceiptExecutor executes the work,
        // not inline in this method.
        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<BackupConnectMessages.BackupClientV3ConnectResponseMessage>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                // The remote guid comes from the wrapper, while the source and
                                // target guids come from the message body.
                                handler.onBackupClientV3ConnectResponse(wrapper.getRemoteGuid(), msg.getSourceGuid(),
                                                msg.getTargetGuid());
                            }
                        });
    }

    public void receiveMessage(ProtoWrapper wrapper, final BackupMessages.BackupServerV3ArchiveSizeUpdateMessage msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<BackupMessages.BackupServerV3ArchiveSizeUpdateMessage>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                // Only the target guid and the archive byte count are forwarded;
                                // the remote guid is not used.
                                handler.onBackupServerV3ArchiveSizeUpdate(msg.getTargetGuid(), msg.getArchiveBytes());
                            }
                        });
    }

    public void receiveMessage(ProtoWrapper wrapper, final BackupReadyMessages.BackupServerV3ReadyMessage msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<BackupReadyMessages.BackupServerV3ReadyMessage>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                // Stays null when the message has no notReadyCode, so the handler
                                // must accept a null code.
                                BackupNotReadyCode notReadyCode = null;
                                if (msg.hasNotReadyCode()) {
                                    // The protobuf enum is mapped by constant name, so each proto
                                    // name must also exist in BackupNotReadyCode or valueOf throws
                                    // IllegalArgumentException inside doWork.
                                    notReadyCode = BackupNotReadyCode.valueOf(msg.getNotReadyCode().name());
                                }
                                handler.onBackupServerV3Ready(wrapper.getRemoteGuid(), msg.getSourceGuid(),
                                                msg.getTargetGuid(), notReadyCode);
                            }
                        });
    }

    public void receiveMessage(ProtoWrapper wrapper, final BackupReadyMessages.BackupServerV3NotReadyMessage msg) {
        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<BackupReadyMessages.BackupServerV3NotReadyMessage>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                // Same null default and name-based mapping as in the ready
                                // message; the handler receives null when the code is unset.
                                BackupNotReadyCode notReadyCode = null;
                                if (msg.hasNotReadyCode()) {
                                    notReadyCode = BackupNotReadyCode.valueOf(msg.getNotReadyCode().name());
                                }

                                handler.onBackupServerV3NotReady(wrapper.getRemoteGuid(), msg.getSourceGuid(),
                                                msg.getTargetGuid(), notReadyCode);
                            }
                        });
    }

    /**
     * All decoding and the TCU lookup run on the receiving thread before any work is submitted, so
     * a missing context or a TCU mismatch throws here and nothing reaches the handler.
     */
    public void receiveMessage(ProtoWrapper wrapper, final PlanAdministrationMessages.GetPlanFileChildrenResponse msg) {
        // read the source and target guids from the BackupId in the context
        BackupId backupId = getBackupIdFromContext(wrapper);
        // The guids passed to the handler come from the BackupId, while BackupQueryData is built
        // from the TCU's own guids, so the two sets can differ if the context and the model
        // disagree.
        final long sourceGuid = backupId.getSourceGuid();
        final long targetGuid = backupId.getTargetGuid();
        // getOne of the pair is the PlanUid used for the TCU lookup; getTwo is the FileId queried.
        final Pair<PlanUid, FileId> planFilePair =
                        V1PlanProtoAdapter.requestPlanFilePairFromProtoList(msg.getRequestFileIdsList());
        // Stays null when the message carries no batch file id; only the FileId half of the batch
        // pair is kept, and its PlanUid is dropped.
        FileId batchNextFileId = null;
        if (msg.hasBatchFileId()) {
            Pair<PlanUid, FileId> fromProto = V1PlanProtoAdapter.batchFileIdFromProto(msg.getBatchFileId());
            batchNextFileId = fromProto.getTwo();
        }

        // retrieve the TCU from the model
        final TargetComputerUsage tcu = getUsageByPlanUidAndDestination(planFilePair.getOne(), targetGuid);
        final BackupQueryData backupQueryData =
                        new BackupQueryData(tcu.getSourceGuid(), tcu.getTargetGuid(), planFilePair.getTwo(),
                                        batchNextFileId);
        // the response may carry errors
        if (msg.getErrorCount() > 0) {
            log.warn("Error in GetPlanFileChildrenResponse! {}", msg.getErrorList());
            // Any number of errors, of whatever kind, collapses to the single code IO_EXCEPTION;
            // the details survive only in the warning log.
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
        }

        // The children are converted even when an error code was set, so the handler receives the
        // code together with whatever children the message held.
        final SecureFileVersionSet set = V1PlanProtoAdapter.secureFileVersionSetFromProto(msg.getChildrenList());

        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<PlanAdministrationMessages.GetPlanFileChildrenResponse>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                // doWork uses only the final locals captured above, not the
                                // wrapper or the context.
                                handler.onGetPlanFileChildrenResponse(sourceGuid, targetGuid, backupQueryData, set);
                            }
                        });
    }

    /**
     * Same pattern as the children response, but there is no batch id, so the next FileId in
     * BackupQueryData is always null.
     */
    public void receiveMessage(ProtoWrapper wrapper, final PlanAdministrationMessages.GetPlanFileVersionsResponse msg) {
        // read the source and target guids from the BackupId in the context
        BackupId backupId = getBackupIdFromContext(wrapper);
        final long sourceGuid = backupId.getSourceGuid();
        final long targetGuid = backupId.getTargetGuid();

        // The plan and file come from getRequestPlanFilesList here, not from a request file id
        // list.
        final Pair<PlanUid, FileId> planFilePair =
                        V1PlanProtoAdapter.requestPlanFilePairFromProtoList(msg.getRequestPlanFilesList());
        // retrieve the TCU from the model
        final TargetComputerUsage tcu = getUsageByPlanUidAndDestination(planFilePair.getOne(), targetGuid);
        final BackupQueryData backupQueryData =
                        new BackupQueryData(tcu.getSourceGuid(), tcu.getTargetGuid(), planFilePair.getTwo(), null);
        // the response may carry errors
        if (msg.getErrorCount() > 0) {
            log.warn("Error in GetPlanFileVersionsResponse! {}", msg.getErrorList());
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
        }

        // The version list is converted even when errors are present.
        final VersionSet versionSet = V1PlanProtoAdapter.versionSetFromProto(msg.getFileVersionsList());

        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<PlanAdministrationMessages.GetPlanFileVersionsResponse>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                handler.onGetPlanFileVersionsResponse(sourceGuid, targetGuid, backupQueryData,
                                                versionSet);
                            }
                        });
    }

    /**
     * Both the requested plan and file pair and the file contents are read from the same
     * getFileTreeMetadata object.
     */
    public void receiveMessage(ProtoWrapper wrapper, final RestoreMessages.FileTreeMetadataResponse msg) {
        // read the source and target guids from the BackupId in the context
        BackupId backupId = getBackupIdFromContext(wrapper);
        final long sourceGuid = backupId.getSourceGuid();
        final long targetGuid = backupId.getTargetGuid();

        final Pair<PlanUid, FileId> planFilePair =
                        V1PlanProtoAdapter.requestPlanFilePairFromProto(msg.getFileTreeMetadata());
        // retrieve the TCU from the model
        final TargetComputerUsage tcu = getUsageByPlanUidAndDestination(planFilePair.getOne(), targetGuid);
        final BackupQueryData backupQueryData =
                        new BackupQueryData(tcu.getSourceGuid(), tcu.getTargetGuid(), planFilePair.getTwo(), null);
        // the response may carry an error
        if (msg.hasErrorCode()) {
            log.warn("Error in FileTreeMetadataResponse! {}", msg.getErrorCode());
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
        }

        final FileContents fileContents = V1PlanProtoAdapter.fileContentsFromProto(msg.getFileTreeMetadata());

        msgReceiptExecutor.onReceiveMessage(wrapper,
                        new MessageReceiptExecutor.AlwaysExecutedMessageReceiptWork<RestoreMessages.FileTreeMetadataResponse>(
                                        wrapper, msg) {
                            @Override
                            public void doWork() {
                                handler.onFileTreeMetadataResponse(sourceGuid, targetGuid, backupQueryData, fileContents);
                            }
                        });
    }

    /**
     * The cast throws ClassCastException if the wrapper is not a ResponseProtoWrapper, before any
     * context check.
     */
    private BackupId getBackupIdFromContext(ProtoWrapper response) {
        Object context = ((ResponseProtoWrapper) response).getContext();
        // A null context fails this test the same way as a context of another type, so both cases
        // reach the throw below.
        if (context != null && context instanceof BackupId) {
            return (BackupId) context;
        }
        // The throw happens on the receiving thread, so the calling overload stops and submits no
        // work.
        throw new DebugRuntimeException("BackupId is missing in response context! resonse={}", response);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStartedMessage msg) {
        // No executor is involved, so the handler runs on the thread that delivered the message.
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        handler.onBackupServerV3RestoreStarted(sourceGuid, targetGuid, restoreJobId);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreStoppedMessage msg) {
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        // completed and error are forwarded as separate flags, with no check of how they combine.
        final boolean completed = msg.getCompleted();
        final boolean error = msg.getError();
        final long sessionTimestamp = msg.getSessionTimestamp();
        handler.onBackupServerV3RestoreStopped(sourceGuid, targetGuid, restoreJobId, completed, error, sessionTimestamp);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3RestoreNotReadyMessage msg) {
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        handler.onBackupServerV3RestoreNotReady(sourceGuid, targetGuid, restoreJobId);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreStartedMessage msg) {
        // The session taken from the wrapper is used both to decode the transport block and as an
        // argument to the handler.
        final IMessageSession session = wrapper.getSession();
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        final SecureFileVersion secureFileVersion = V1PlanProtoAdapter.secureFileVersionFromProto(msg.getFileVersion());
        // ruleId is the constant 4 for every message; it is not read from msg.
        final short ruleId = 4;
        final int numBlocks = msg.getNumBlocks();
        try {
            RestoreMetadata restoreMetadata = null;
            // Without a metadata block, restoreMetadata stays null and the handler receives null.
            if (msg.hasMetadataBlock()) {
                TransportBlock tb = BackupV3ProtoAdapter.fromProto(session, msg.getMetadataBlock());
                TransportBlockMetadata blockMetadata = tb.getTransportBlockMetadata();
                byte blockType = V1PlanProtoAdapter.getBlockType(blockMetadata);
                // Only the block data, the source checksum and the block type come from the block;
                // the first argument is always -1L.
                restoreMetadata =
                                new RestoreMetadata(-1L, tb.getBlockData(), blockMetadata.getSourceChecksum(), blockType);
            }

            handler.onBackupServerV3FileRestoreStarted(session, sourceGuid, targetGuid, restoreJobId, secureFileVersion,
                            ruleId, numBlocks, restoreMetadata);
        } catch (PeerUnavailableException e) {
            log.warn(
                            "Peer disconnected while receiving BackupServerV3FileRestoreStartedMessage! session={}, sourceGuid={}, targetGuid={}, restoreJobId={}",
                            session, sourceGuid, targetGuid, restoreJobId);
        } catch (Exception e) {
            // Passing e as the last argument after the placeholders lets the logger print the
            // exception with the message.
            log.warn(
                            "Problem receiving BackupServerV3FileRestoreStartedMessage! session={}, sourceGuid={}, targetGuid={}, restoreJobId={}",
                            session, sourceGuid, targetGuid, restoreJobId, e);
        }
    }

    /**
     * Decoded and forwarded directly on the receiving thread; an exception from the version
     * conversion or the handler is not caught here.
     */
    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreFailedMessage msg) {
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        final SecureFileVersion secureFileVersion = V1PlanProtoAdapter.secureFileVersionFromProto(msg.getFileVersion());

        handler.onBackupServerV3FileRestoreFailed(sourceGuid, targetGuid, restoreJobId, secureFileVersion);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                    com.renrilin.protos.shared.v3.RestoreMessages.BackupServerV3FileRestoreBackupDataMessage msg) {
        final IMessageSession session = wrapper.getSession();
        final long sourceGuid = msg.getSourceGuid();
        final long targetGuid = msg.getTargetGuid();
        final long restoreJobId = msg.getRestoreJobId();
        try {
            // Each message carries one data block, which is decoded against the session.
            TransportBlock tb = BackupV3ProtoAdapter.fromProto(session, msg.getDataBlock());
            TransportBlockMetadata bm = tb.getTransportBlockMetadata();
            byte blockType = V1PlanProtoAdapter.getBlockType(bm);
            // Only the source length, the source checksum, the block type, the transport checksum
            // and the data come from the block; the other fields are fixed at -1L, -1 and 0.
            // ByteBuffer.wrap shares the block's array rather than copying it.
            BackupData backupData =
                            new BackupData(-1L, bm.getSourceLength(), -1, bm.getSourceChecksum(), (byte) 0, blockType,
                                            bm.getTransportChecksum(), ByteBuffer.wrap(tb.getBlockData()));

            // The handler receives the session as well as the decoded data.
            handler.onBackupServerV3FileRestoreBackupData(session, sourceGuid, targetGuid, restoreJobId, backupData);
        } catch (PeerUnavailableException e) {
            log.warn(
                            "Peer disconnected while receiving BackupServerV3FileRestoreBackupDataMessage! session={}, sourceGuid={}, targetGuid={}, restoreJobId={}",
                            session, sourceGuid, targetGuid, restoreJobId);
        } catch (Exception e) {
            log.warn(
                            "Problem receiving BackupServerV3FileRestoreBackupDataMessage! session={}, sourceGuid={}, targetGuid={}, restoreJobId={}",
                            session, sourceGuid, targetGuid, restoreJobId, e);
        }
    }

    public void receiveMessage(ProtoWrapper wrapper,
                               ArchiveSearchMessages.CreateSearchArchiveJobResponseMessage msg) {
        logMessageReceived(msg);
        // The error is only logged at info level here; it is still forwarded to the handler below.
        if (msg.hasError()) {// TODO: Do something with this error info.
            log.info("Received CreateSearchArchiveJobResponseMessage with error. msg={}", msg);
        }
        MessageRequestGuid requestGuid = MessageRequestGuid.of(msg.getRequestId());
        ComputerGuid computerGuid = ComputerGuid.of(msg.getSource());
        DestinationGuid destinationGuid = DestinationGuid.of(msg.getTarget());
        JobId jobId = new JobId(msg.getJobId());
        // A null value signals no error, because the protobuf getter would return a default
        // instance rather than null for an unset field.
        ArchiveSearchStructure.ArchiveSearchJobErrors error = msg.hasError() ? msg.getError() : null;
        handler.onCreateSearchArchiveJob(requestGuid,
                                         computerGuid,
                                         destinationGuid,
                                         jobId,
                                         error);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                               ArchiveSearchMessages.GetSearchArchiveJobResponseMessage msg) {
        logMessageReceived(msg);
        if (msg.hasError()) {// TODO: Do something with this error info.
            log.info("Received GetSearchArchiveJobResponseMessage with error. msg={}", msg);
        }
        MessageRequestGuid requestGuid = MessageRequestGuid.of(msg.getRequestId());
        ComputerGuid computerGuid = ComputerGuid.of(msg.getSource());
        DestinationGuid destinationGuid = DestinationGuid.of(msg.getTarget());
        // The stats list is forwarded as the message returns it, without conversion.
        List<ArchiveSearchStructure.SearchArchiveJobFileStats> statsList = msg.getStatsList();
        JobId jobId = new JobId(msg.getJobId());
        ArchiveSearchStructure.ArchiveSearchJobErrors error = msg.hasError() ? msg.getError() : null;
        handler.onGetSearchArchiveJob(requestGuid,
                                      computerGuid,
                                      destinationGuid,
                                      jobId,
                                      statsList,
                                      msg.getStatus(),
                                      error);
    }

    public void receiveMessage(ProtoWrapper wrapper,
                               ArchiveSearchMessages.CancelSearchArchiveJobResponseMessage msg) {
        logMessageReceived(msg);

        if (msg.hasError()) {// TODO: Do something with this error info.
            log.info("Received CancelSearchArchiveJobResponseMessage with error. msg={}", msg);
        }

        MessageRequestGuid requestGuid = MessageRequestGuid.of(msg.getRequestId());
        ComputerGuid computerGuid = ComputerGuid.of(msg.getSource());
        DestinationGuid destinationGuid = DestinationGuid.of(msg.getTarget());

        JobId jobId = new JobId(msg.getJobId());
        // Requiring hasDidCancel makes an unset field count as false, whatever default the proto
        // declares.
        boolean didCancel = msg.hasDidCancel() && msg.getDidCancel();
        ArchiveSearchStructure.ArchiveSearchJobErrors error = msg.hasError() ? msg.getError() : null;

        handler.onCancelSearchArchiveJob(requestGuid, computerGuid, destinationGuid, jobId, didCancel, error);
    }

    /**
     * Logs a received message at debug level.
     */
    private void logMessageReceived(Message msg) {
        // For a generated nested message this yields just the inner name, such as
        // CancelSearchArchiveJobResponseMessage.
        String messageName = msg.getClass()
                                .getSimpleName();
        log.debug("RECEIVED: {} {}", messageName, msg);
    }

    /**
     * Finds the single TCU for the given plan and destination; throws if none or several match.
     */
    private TargetComputerUsage getUsageByPlanUidAndDestination(final PlanUid planUid, long targetGuid) {
        // A TCU matches when its plan uid set contains planUid and its target guid equals
        // targetGuid; for example, two TCUs holding the same plan on targets 5 and 7 yield a
        // single match for targetGuid 7.
        List<TargetComputerUsage> usages =
                        socialNetwork.getTargetComputerUsages()
                                     .stream()
                                     .filter(t -> t.getPlanUids()
                                                   .contains(planUid)
                                                     && targetGuid == t.getTargetGuid())
                                     .collect(Collectors.toList());

        // Zero matches and duplicate matches both fall through to the throw, so callers get either
        // exactly one TCU or an exception.
        if (usages.size() == 1) {
            return usages.get(0);
        }
        throw new DebugRuntimeException("Unexpected number of TCUs for planUid={} & targetGuid={}, {}", planUid,
                        targetGuid, usages);
    }
}
