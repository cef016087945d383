/*
 * Base for commands that act on one backup pairing of the client app: init keeps the app, and the
 * helpers turn command arguments into the matching backup client or server, returning null when
 * the app or the entity is missing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IClientBackupApp;
import com.ixlatra.common.command.ACommonCommand;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Arrays;

public abstract class ClientBackupCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(ClientBackupCommand.class);

    protected IClientBackupApp clientBackupApp;

    @Override
    public void init(IBackupApp backupApp) {
        // Throws ClassCastException when the app passed in is not an IClientBackupApp.
        this.clientBackupApp = (IClientBackupApp) backupApp;
    }

    /**
     * Expects the target flag, source GUID and target GUID as the first three arguments and
     * ignores any more. Boolean.parseBoolean yields true only for "true" in any letter case, and a
     * non-numeric GUID throws NumberFormatException to the caller. For {"true", "12", "34"} the
     * lookup is getBackupClient(12, 34).
     */
    protected final IBackupEntity getBackupEntity(String[] args) {
        if (args.length >= 3) {
            // parse the args and find the node
            boolean target = Boolean.parseBoolean(args[0]);
            long sourceGuid = Long.parseLong(args[1]);
            long targetGuid = Long.parseLong(args[2]);
            IBackupEntity be = getBackupEntity(target, sourceGuid, targetGuid);
            if (be != null) {
                return be;
            } else {
                log.info("BackupEntity NOT FOUND running " + this + "! target=" + target + ", sourceGuid=" + sourceGuid + ", targetGuid="
                        + targetGuid);
            }
        } else {
            log.info("BackupEntity NOT FOUND. Invalid args=" + Arrays.toString(args));
        }

        return null;
    }

    protected IBackupEntity getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
        if (clientBackupApp == null) {
            return null;
        }
        return target ? clientBackupApp.getBackup().getBackupClient(sourceGuid, targetGuid) : clientBackupApp.getBackup()
                .getBackupServer(sourceGuid, targetGuid);
    }

    protected IBackupServer getBackupSource(long sourceGuid, long targetGuid) {
        if (clientBackupApp == null) {
            return null;
        }
        return clientBackupApp.getBackup().getBackupServer(sourceGuid, targetGuid);
    }

}
