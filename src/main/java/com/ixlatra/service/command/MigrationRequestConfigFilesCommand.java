/*
 * Sends a UsmtFilesRequestMessage to the peer returned by getCPC when a request for migration
 * files arrives. It does so only when the app is a CPService, migration is enabled, the configured
 * tool is USMT and the OS is Windows. The latest stored file timestamp from the model goes into
 * the message when present. A wrong tool or platform is only logged, disabled migration does
 * nothing, and any other app type gets an UNKNOWN error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.MigrationToolType;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.service.CPService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

public class MigrationRequestConfigFilesCommand extends ACommonCommand {

    private static final Logger log = LoggerFactory.getLogger(MigrationRequestConfigFilesCommand.class);

    public void execute(CommandResult result, String... args) throws Exception {
        if (app instanceof CPService) {
            CPService cpService = (CPService) app;
            MigrationConfig mc = cpService.getConfig().migrationConfig;
            if (mc.migrationEnabled.getValue()) {
                // The stored tool value is compared as a string with the enum constant's name, so
                // it must match exactly, case included.
                if (mc.migrationToolType.getValue().equals(MigrationToolType.USMT.name()) && SystemProperties.isOs(Os.Windows)) {
                    final Long latestStoredFileTimestamp = cpService.getModel().getMigrationLatestStoredFileTimestamp();
                    SystemMigrationMessages.UsmtFilesRequestMessage.Builder builder = SystemMigrationMessages.UsmtFilesRequestMessage.newBuilder();
                    // A null timestamp leaves the field unset; passing null to the protobuf
                    // setter, which takes a primitive long, would throw a NullPointerException on
                    // unboxing.
                    if(latestStoredFileTimestamp != null){
                        builder.setLatestStoredFileTimestamp(latestStoredFileTimestamp);
                    }
                    // On success the command result gets neither a value nor an error.
                    cpService.getPeer().sendMessage(cpService.getPeer().getCPC(), ProtoFactory.wrapMessage(builder.build()));
                } else {
                    log.info("Ignoring request for migration files from authority due to incorrect tool/platform; tool={}, os={}",
                            mc.migrationToolType.getValue(), SystemProperties.getOs().name());
                }
            }
        } else {
            // Any app that is not a CPService reports UNKNOWN and sends nothing.
            result.setError(CPErrors.Command.UNKNOWN);
        }
    }
}
