package com.ixlatra.common;

import com.ixlatra.common.peer.PeerAgentController;
import com.renrilin.backup.BackupManager;
import com.renrilin.peer.PeerLocation;

/**
 * An application that backs up: it has a backup manager and a peer controller.
 */
public interface IClientBackupApp extends IBackupApp {

    BackupManager getBackup();

    PeerAgentController getPeer();

    PeerLocation getIdentifyingLocation();
}
