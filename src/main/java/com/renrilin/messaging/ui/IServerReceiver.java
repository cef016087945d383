package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.ChangeArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangeArchiveQuestionRequestMessage;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CreateArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.NetworkInterfacesRequestMessage;
import com.ixlatra.service.ui.message.ReplaceDeviceRequestMessage;
import com.ixlatra.service.ui.message.ResetArchivePasswordRequestMessage;
import com.ixlatra.service.ui.message.RestoreCheckRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SsoAuthInitiateRequestMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.UseDataPasswordRequestMessage;

/**
 * Receives the UI's request messages, one overload per message type; receiveMessage(IMessage) takes the types
 * without an overload of their own.
 */
public interface IServerReceiver {

    void receiveMessage(IMessage message);

    void receiveMessage(GetRootPathsMessage message);

    void receiveMessage(GetChildrenPathsMessage message);

    void receiveMessage(GetChildrenFileVersionsMessage message);

    void receiveMessage(SearchFileVersionsMessage message);

    void receiveMessage(GetAllVersionsMessage message);

    void receiveMessage(GetFileContentsMessage message);

    void receiveMessage(StatusQueryMessage message);

    void receiveMessage(RestoreCheckRequestMessage message);

    void receiveMessage(ControlRestoreMessage message);

    void receiveMessage(GetComputersMessage message);

    void receiveMessage(GetHistoryLogMessage message);

    void receiveMessage(GetScanStatsMessage message);

    void receiveMessage(GetBackupStatsMessage message);

    void receiveMessage(GetBackupStatsSummaryMessage message);

    void receiveMessage(LoginRequestMessage message);

    void receiveMessage(GetConfigRequestMessage message);

    void receiveMessage(AlertRemoveMessage message);

    void receiveMessage(AlertRequestMessage message);

    void receiveMessage(CommandMessage message);

    void receiveMessage(ExitingMessage message);

    void receiveMessage(SaveDestinationMessage message);

    void receiveMessage(RestoreJobsRequestMessage message);

    void receiveMessage(SecurityKeyTypeRequestMessage message);

    void receiveMessage(UseDataPasswordRequestMessage message);

    void receiveMessage(CreateFolderArchiveRequestMessage message);

    void receiveMessage(MoveJobRequestMessage message);

    void receiveMessage(AttachArchiveRequestMessage message);

    void receiveMessage(RestorePrivateKeyRequest message);

    void receiveMessage(ResetArchivePasswordRequestMessage message);

    void receiveMessage(ChangeArchiveQuestionRequestMessage message);

    void receiveMessage(CreateArchivePasswordRequestMessage message);

    void receiveMessage(ChangeArchivePasswordRequestMessage message);

    void receiveMessage(NetworkInterfacesRequestMessage message);

    void receiveMessage(SsoAuthInitiateRequestMessage message);

    void receiveMessage(ReplaceDeviceRequestMessage message);
}
