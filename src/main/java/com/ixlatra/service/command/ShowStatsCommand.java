/*
 * Sets one Log4j level on both the BackupStats and ScanStats loggers through C42LoggerConfig, then
 * logs the chosen level.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import org.apache.logging.log4j.Level;

/**
 * Set the logging level on scanner and backup stats accumulators.
 * Defaults to TRACE when no level is given.
 *
 */
public class ShowStatsCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(ShowStatsCommand.class);

    public void execute(final CommandResult result, String... args) throws Exception {
        Level level = Level.TRACE;
        if (args.length == 1) {
            // The argument is trimmed and upper-cased, so " debug " works, and an unknown name
            // falls back to DEBUG through toLevel; two or more arguments keep TRACE.
            level = Level.toLevel(args[0].trim().toUpperCase());
        }
        C42LoggerConfig.setLevel(BackupStats.class, level);
        C42LoggerConfig.setLevel(ScanStats.class, level);

        log.info("Set backup and scan stats to level={}", level);
    }

}
