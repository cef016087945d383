/*
 * Queries or sets log4j logger levels, choosing the action from the argument count. No arguments
 * returns the root level. One argument either sets the root level, when it names a level, or
 * reports the level of the named logger. Two arguments are either "<level-or-logger> save" or
 * "<logger> <level>", and three arguments are "<logger> <level> save". "save" also persists the
 * level as a property named after the logger, and every successful run dumps the logger
 * configuration.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.PropertySetApiCmd;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

public class LogCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(LogCommand.class);

    public final static String ROOT_LOGGER_NAME = "c42.log.root";
    /**
     * With save, setting the root to DEBUG stores the property "c42.log.root.c42-log-level" with
     * the value "DEBUG".
     */
    public final static String LEVEL_PROPERTY_SUFFIX = ".c42-log-level";

    private enum Option {
        SAVE
    }

    @Override
    public void execute(CommandResult result, final String... args) throws Exception {
        switch (args.length) {
        case 0:
            final Level rootLevel = C42LoggerConfig.getRootLevel();
            log.info("Root log level: {}", rootLevel);
            result.setResult(rootLevel.toString());
            break;
        case 1:
            handleSingleParameter(args[0], result, false);
            break;
        case 2:
            if (StringUtils.equalsIgnoreCase(Option.SAVE.name(), args[1])) {
                handleSingleParameter(args[0], result, true);
                break;
            }
            // If what was intended to be an option is not an option then let
            // handleTwoParameters handle its invalidity
            handleTwoParameters(args[0], args[1], result, false);
            break;
        // A third argument other than "save" falls through to the default case and produces a
        // usage error.
        case 3:
            if (StringUtils.equalsIgnoreCase(Option.SAVE.name(), args[2])) {
                handleTwoParameters(args[0], args[1], result, true);
                break;
            }
            // If what was intended to be an option is not an option then let the
            // default case handle its invalidity
        default:
            log.warn("Failed to interpret user-provided args", (Object[]) args);
            result.setError(CPErrors.Command.USAGE);
        }
        if (result.isSuccess()) {
            C42LoggerConfig.dumpLoggerConfig(log);
        }
    }

    private void handleSingleParameter(final String src, final CommandResult result, final boolean persist) {
        final String loggerName = src.trim();
        // Level.toLevel returns the null default for unknown names, so "debug" becomes DEBUG while
        // "com.foo" becomes null and is treated as a logger name to query.
        final Level level = Level.toLevel(loggerName.toUpperCase(), null);
        if (level == null && !persist) {
            // If the parameter didn't convert to a level than assume the user wants
            // to query
            final Level loggerLevel = C42LoggerConfig.getLevel(loggerName);
            log.info("Logger name/level: {}/{}", loggerName, loggerLevel);
            result.setResult(loggerName + " " + loggerLevel);
        } else {
            // If the parameter did convert to a level assume the user wants to set
            // the root
            handleTwoParameters(ROOT_LOGGER_NAME, src, result, persist);
        }
    }

    private void handleTwoParameters(final String name, final String level, final CommandResult result, final boolean persist) {
        final String loggerName = name.trim();
        final Level loggerLevel = Level.toLevel(level.trim().toUpperCase(), null);
        if (loggerLevel == null) {
            log.warn("Unknown log level {} provided", level);
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        log.info("Setting {}logger {} to level {}", persist ? "and persisting " : "", loggerName, loggerLevel);
        // The name is compared exactly after trimming, so "c42.log.root debug" also sets the root
        // level and is reported as ROOT.
        final boolean isRootLogger = ROOT_LOGGER_NAME.equals(loggerName);
        if (isRootLogger) {
            C42LoggerConfig.setRootLevel(loggerLevel);
        } else {
            C42LoggerConfig.setLevel(loggerName, loggerLevel);
        }
        if (persist) {
            // Persisted only after the in-memory level was applied; the level name stored is the
            // canonical one, such as "DEBUG" for input "debug".
            runtime.run(new PropertySetApiCmd(loggerName + LEVEL_PROPERTY_SUFFIX, loggerLevel.name(), true));
        }
        result.setResult(
                "Success! " + (isRootLogger ? "ROOT" : loggerName) + " set to " + loggerLevel);
    }
}
