/*
 * Returns the set of backup sessions the session state service holds for one destination, passing
 * the destination GUID straight through with no filtering.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.datasession.BackupSession;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.service.ClientCmd;
import com.google.inject.Inject;

import java.util.Set;

public class GetBackupSessionCmd extends ClientCmd<Set<BackupSession>>{

    @Inject private BackupSessionStateService backupSessionStateService;

    private final DestinationGuid destGuid;

    /**
     * The destination is stored as given, so a null value reaches the state service unchanged.
     */
    public GetBackupSessionCmd(DestinationGuid destination) {
        destGuid = destination;
    }

    @Override
    public Set<BackupSession> exec() throws CommandException {
        return backupSessionStateService.getBackupSessionsForDestination(destGuid);
    }
}
