/*
 * Handles the useractivity console command: the first argument selects an option, the total
 * argument count is checked against that option, and the work is delegated to
 * UserActivityWatcherService or to the logging configuration. Away and present parse a duration in
 * seconds and force that status, clear drops a forced status, and log changes the level used by
 * the watcher classes. Unknown option names, wrong argument counts and unknown log levels raise
 * CommandUsageException, while a bad duration is reported in the result with an error code.
 */
package com.renrilin.service.useractivity;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.command.AServiceCommand;
import com.renrilin.logging.C42LoggerConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.inject.Inject;

import org.apache.logging.log4j.Level;

public class UserActivityCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(UserActivityCommand.class, "UAW:: ");
    private final UserActivityWatcherService userActivityWatcherService;

    //useractivity away 900
    //useractivity present 77
    //useractivity clear

    private static final int MAX_DURATION_SECONDS = 86400;

    /**
     * argumentCount includes the option word itself, so "away 900" is 2 arguments and "clear" is
     * 1.
     */
    private enum Option {
        AWAY(2),
        PRESENT(2),
        CLEAR(1),
        LOG(2);

        private final int argumentCount;

        Option(final int argumentCount) {
            this.argumentCount = argumentCount;
        }

        public int getArgumentCount() {
            return argumentCount;
        }
    }

    private enum Error {
        INVALID_DURATION,
        UNKNOWN_ERROR,
        INVALID_LOG_LEVEL;
    }

    @Inject
    public UserActivityCommand(final UserActivityWatcherService userActivityWatcherService) {
        this.userActivityWatcherService = userActivityWatcherService;
    }

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        //Ensure the option and its argument count are valid.
        final Option option = determineOptionProvided(args);

        switch (option) {
            case AWAY:
            case PRESENT:
                executeAwayPresent(option, result, args);
                break;
            case CLEAR:
                userActivityWatcherService.forceClear();
                result.setResult("Any previously set user activity has been cleared.");
                break;
            case LOG:
                executeLog(result, args);
                break;
            default:
                throw new CommandUsageException();
        }
    }

    /**
     * Matching is case-insensitive, so "Away" and "AWAY" both select AWAY. The count must match
     * exactly: "clear now" has 2 arguments against CLEAR's 1 and is rejected.
     */
    private Option determineOptionProvided(String... args) throws CommandUsageException {
        final String firstArg = getArgument(0, true, args);


        final Option foundOption;
        try {
            foundOption = Option.valueOf(firstArg.toUpperCase());
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new CommandUsageException();
        }

        if (args.length != foundOption.getArgumentCount()) {
            throw new CommandUsageException();
        }

        return foundOption;
    }

    /**
     * A non-integer such as "15m" or an out-of-range value such as 86401 sets INVALID_DURATION and
     * the message, then returns without forcing anything; 0 and 86400 are both accepted. Example:
     * "away 900" calls forceStatus(false, 900) and reports "User activity has been set to AWAY for
     * 900 seconds."
     */
    private void executeAwayPresent(Option option, final CommandResult result, final String... args) throws Exception {
        // Built up front because both failure paths report the same text, ending "between 0 and
        // 86400."
        final String forceErrorMessage = String.format("The duration must be an integer between 0 and %d.", MAX_DURATION_SECONDS);
        final int duration;
        try {
            duration = Integer.parseInt(getArgument(1, true, args));
        } catch (NumberFormatException numberFormatException) {
            result.setError(Error.INVALID_DURATION);
            result.setResult(forceErrorMessage);
            return;
        }

        if (duration < 0 || duration > MAX_DURATION_SECONDS) {
            result.setError(Error.INVALID_DURATION);
            result.setResult(forceErrorMessage);
            return;
        }

        // Only PRESENT maps to true; AWAY forces the not-present state.
        userActivityWatcherService.forceStatus(option == Option.PRESENT, duration);
        result.setResult(String.format("User activity has been set to %s for %d seconds.", option.name(), duration));
    }

    private void executeLog(final CommandResult result, final String... args) throws Exception {
        //Ensure the provided log level is valid.
        final Level lvl = getLogLevel(result, args);
        // Logs both the new level and the level in effect before the change.
        log.info("Set UAW log level to {} from {}", lvl, C42LoggerConfig.getLevel(UserActivityWatcherServiceImpl.class.getPackageName()));

        //Set the new log level
        C42LoggerConfig.setLevel(UserActivityWatcherServiceImpl.class.getPackageName(), lvl);
        C42LoggerConfig.setLevel(LibUawImpl.class.getPackageName(), lvl);

        result.setResult(String.format("Set UAW log level to %s.", lvl));
    }

    /**
     * Upper-casing makes "debug" resolve to DEBUG; a name log4j does not know makes Level.valueOf
     * throw IllegalArgumentException, which becomes a usage error.
     */
    private Level getLogLevel(final CommandResult result, final String... args) throws CommandUsageException {
        final String rawLvl = getArgument(1, true, args);

        try {
            return Level.valueOf(rawLvl.toUpperCase());
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new CommandUsageException();
        }

    }
}
