/*
 * Reads the persisted out-of-space statistics for one destination from local storage and returns
 * them, or null. The local storage result can be an error, empty or present. The first two both
 * yield null and differ only in log level, so callers cannot tell a storage error from missing
 * data by the return value.
 */
package com.renrilin.engine.v3.command;

import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.core.CommandException;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.ClientCmd;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

public class GetOutOfSpaceStatsCmd extends ClientCmd<OutOfSpaceStats> {
    private static final Logger log = LoggerFactory.getLogger(GetOutOfSpaceStatsCmd.class, "V3E::");

    @Inject private ILocalStorageService localStorageService;

    private final DestinationGuid destination;

    public GetOutOfSpaceStatsCmd(DestinationGuid destination) {
        // Rejects a null destination at construction with NullPointerException, so exec never
        // queries storage with null.
        Preconditions.checkNotNull(destination);
        this.destination = destination;
    }

    @Override
    public OutOfSpaceStats exec() throws CommandException {
        // This is an optional value, and may be empty.
        final LocalStorageResult<OutOfSpaceStats> result = localStorageService.destinationDataGetOutOfSpaceStats(destination);

        // The error check runs first, so an error result never reaches get().
        if (result.isError()) {
            log.warn("Error occurred while getting OutOfSpaceStats for destination {}. Returning null. errorCode={}", destination, result.getErrorCode());
            return null;
        } else if (!result.isPresent()) {
            log.debug("No OutOfSpaceStats persisted for destination {}. Returning default value (null)", destination);
            return null;
        } else {
            OutOfSpaceStats outOfSpaceStats = result.get();
            log.trace("Found OutOfSpaceStats for destination {}. stats={}", destination, outOfSpaceStats);
            return outOfSpaceStats;
        }
    }
}
