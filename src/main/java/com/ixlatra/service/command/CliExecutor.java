/*
 * Parses a comma-separated command line into CommandResult entries and runs each one against the
 * service. Command descriptors come from annotated fields of mapping classes, read by reflection
 * into the static CMDS table. Every instance shares that table, and later builds add to it or
 * overwrite entries by name. preprocessCommands looks each name up in CMDS and flags unknown names
 * and help requests; run skips results that already carry an error, checks authorization, gets the
 * implementation from dependency injection, calls init before execute, and records any failure on
 * the result. runAll(String) chains the two steps.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.common.command.ICliCommandMapping;
import com.ixlatra.common.command.ICommand;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.ixlatra.service.CPService;
import com.ixlatra.service.DependencyInjectionBridge;
import com.renrilin.core.CommandException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class CliExecutor {

    private static final Logger log = LoggerFactory.getLogger(CliExecutor.class);
    /**
     * Words that, when they are the first argument after a command name, turn the result into a
     * usage request instead of a normal run; matching is case-sensitive, so "HELP" is not one of
     * them.
     */
    private static final Set<String> HELP = new HashSet<String>(Arrays.asList(new String[] { "?", "h", "help", "/?", "-?", "-h", "/h", "usage" }));
    /**
     * Maps command names, and aliases when requested, to their descriptors; it is static, so all
     * executors see one table, and every access in this class goes through a synchronized block on
     * it.
     */
    private static final Map<String, CommandInfo> CMDS = new HashMap<String, CommandInfo>();

    /**
     * Service passed to each command's init and read for the authorization state in run.
     */
    private CPService app;

    private CliExecutor() {
    }

    /**
     * Registers every mapping class into the shared table with aliases; a later class declaring a
     * command name already present replaces the earlier entry.
     */
    private CliExecutor(CPService app, Collection<Class<? extends ICliCommandMapping>> mappings) {
        this();

        this.app = app;
        for (Class<? extends ICliCommandMapping> mapping : mappings) {
            addCommandsFromInterface(CMDS, mapping, true);
        }
    }

    /**
     * Wraps the single mapping in a set so both factories go through the same constructor.
     */
    public static CliExecutor buildFromClass(CPService app, Class<? extends ICliCommandMapping> mapping) {
        Collection<Class<? extends ICliCommandMapping>> mappingClasses = new HashSet<Class<? extends ICliCommandMapping>>();
        mappingClasses.add(mapping);
        return new CliExecutor(app, mappingClasses);
    }

    public static CliExecutor buildFromClasses(CPService app, Collection<Class<? extends ICliCommandMapping>> mappings) {
        return new CliExecutor(app, mappings);
    }

    /**
     * Use reflection to build CommandInfo objects for the Command and RemoteCommand fields in the specified class.
     */
    static void addCommandsFromInterface(final Map<String, CommandInfo> cmds, final Class<? extends ICliCommandMapping> cls,
            final boolean includeAliases) {
        // Locks the shared table even when cmds is a different map, so registration and
        // preprocessCommands take the same lock. A failure building one field's CommandInfo is
        // logged and the remaining fields still register, while the outer catch covers failures
        // such as reading the declared fields.
        synchronized (CMDS) {
            try {
                final Field[] fields = cls.getDeclaredFields();
                for (final Field f : fields) {
                    try {
                        if (f.isAnnotationPresent(Command.class) || f.isAnnotationPresent(RemoteCommand.class)) {
                            final CommandInfo cmd = new CommandInfo(f);
                            final String name = cmd.getName();

                            // A duplicate name is allowed: the earlier descriptor is only traced
                            // in the log and then replaced.
                            if (cmds.containsKey(name)) {
                                CommandInfo overrided = cmds.get(name);
                                log.trace("CMD:: Override " + overrided.getImpl() + " with " + cmd.getImpl());
                            }

                            cmds.put(name, cmd);

                            if (includeAliases) {
                                // Also add aliases
                                final String[] aliases = cmd.getAliases();
                                // Aliases point at the same descriptor object and also overwrite
                                // any earlier entry with that key, without the override trace that
                                // primary names get.
                                for (final String a : aliases) {
                                    cmds.put(a, cmd);
                                }
                            }
                        }
                    } catch (final Throwable e) {
                        log.warn("Unable to register " + cls.getSimpleName() + "." + f.getName() + ". " + e.getMessage(), e);
                    }
                }
            } catch (final Throwable e) {
                log.warn("Unable to register commands, " + cls.getName() + ". " + e.getMessage(), e);
            }
        }
    }

    /**
     * Parses, then runs; the returned list holds one result per non-blank segment, each already
     * filled in by run.
     */
    public final List<CommandResult> runAll(String commandString) {
        List<CommandResult> results = preprocessCommands(commandString);
        runAll(results);
        return results;
    }

    public List<CommandResult> preprocessCommands(String flat) {
        final List<CommandResult> results = new ArrayList<CommandResult>();

        synchronized (CMDS) {
            // Blank or null input runs the command registered as "help" with no arguments.
            if (StringUtils.isBlank(flat)) {
                CommandInfo cmd = CMDS.get("help");
                CommandResult r = new CommandResult(cmd, new String[] {});
                results.add(r);
            } else {
                // A comma splits only when an even number of double quotes follows it up to the
                // end: in a x,b "y,z" the first comma has two quotes after it and splits, the
                // second has one and does not, giving a x and b "y,z".
                final String[] commandStrings = flat.trim().split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)"); // split by commas, except for those that are in quotes
                for (String cmdName : commandStrings) {
                    boolean usage = false;
                    // The first token is the command name and the rest are its arguments; when the
                    // split yields one token, the segment is kept whole and only trimmed below.
                    String[] allArgs = LangUtils.split(cmdName, ' ');
                    String[] args = new String[0];
                    if (allArgs.length > 1) {
                        cmdName = allArgs[0];
                        args = new String[allArgs.length - 1];
                        for (int j = 0; j < args.length; j++) {
                            args[j] = allArgs[j + 1];
                            // Only the first argument is checked, so "backup foo help" runs
                            // normally while "backup help" becomes a usage result.
                            if (j == 0) {
                                if (StringUtils.isNotBlank(args[j])) {
                                    if (HELP.contains(args[j])) {
                                        usage = true;
                                    }
                                }
                            }
                        }
                    }

                    // Blank segments, such as the empty piece between two adjacent commas, add no
                    // result.
                    if (StringUtils.isNotBlank(cmdName)) {
                        cmdName = cmdName.trim();
                        CommandInfo cmd = CMDS.get(cmdName);
                        // An unknown name still produces a result carrying UNKNOWN, so callers get
                        // an entry for it, and run later skips it because of that error.
                        if (cmd == null) {
                            cmd = new CommandInfo(cmdName); // dummy command for error reporting.
                            CommandResult result = new CommandResult(cmd, args);
                            result.setError(CPErrors.Command.UNKNOWN);
                            results.add(result);
                        } else {
                            CommandResult r = new CommandResult(cmd, args);
                            if (usage) {
                                r.setUsageError();
                            }
                            results.add(r);
                        }
                    }
                }
            }

            return results;
        }
    }

    public List<CommandResult> runAll(List<CommandResult> results) {
        for (CommandResult r : results) {
            run(r);
        }

        return results;
    }

    /**
     * Runs one result in place and returns the same object. Errors are recorded on the result, not
     * thrown: a usage exception becomes a usage error, a CommandException copies its error code
     * and message, and anything else, including the authorization failure below, becomes a system
     * error.
     */
    public CommandResult run(CommandResult result) {
        final CommandInfo cmd = result.getCommand();
        String[] args = result.getArguments();
        if (result.getError() != null) {
            // An error was detected upstream, prevent running command
            return result;
        }

        ICommand cmdImpl = null;

        try {
            // A descriptor without a loaded class is resolved by name from getImpl on every run.
            final Class<?> cls = cmd.getCls() == null ? Class.forName(cmd.getImpl()) : cmd.getCls();

            // A command needs an authorized model unless its class carries NoAuthentication.
            final boolean commandRequiresAuth = !cls.isAnnotationPresent(NoAuthentication.class);
            final boolean authorized = app.getModel().isAuthorized();
            if (!authorized && commandRequiresAuth) {
                throw new DebugRuntimeException("Unable to run command {}, not authorized.", cmd.getName());
            }

            // A new implementation comes from the injection bridge; init must run before execute
            // so that the command holds the service.
            cmdImpl = (ICommand) DependencyInjectionBridge.getDependency(cls);
            cmdImpl.init(app);
            cmdImpl.execute(result, args);
            return result;
        } catch (CommandUsageException e) {
            result.setUsageError();
            return result;
        } catch (CommandException e) {
            log.error("Failure running command! error={}, cmd={}, message={}", e.getError(), cmd, e.getMessage(), e);
            result.setError(e.getError());
            result.setResult(e.getError() + " - " + e.getMessage());
            return result;
        } catch (Exception e) {
            log.error("Problem running command! cmd={}", cmd, e);
            result.setSystemError(e);
            return result;
        } finally {
            // If the failure came before cmdImpl was assigned, such as a missing implementation
            // class or the authorization check, the plain branch logs it. ISecureCommand
            // implementations render their own arguments.
            if (cmdImpl instanceof ISecureCommand) {
                log.info("RUN COMMAND: {}  >  {}", ((ISecureCommand) cmdImpl).toString(cmd, args), result);
            } else {
                // args may carry keys or passwords, so only their count is logged
                log.info("RUN COMMAND: {}{}  >  {}", cmd.getName(),
                        (args.length > 0 ? (", argCount=" + args.length) : ""),
                        result);
            }
        }
    }

    /**
     * Prints the tokens that LangUtils.split produces for a segment holding a quoted argument,
     * wrapped in braces and separated by commas.
     */
    public static void main(String[] args) {
        String[] split = LangUtils.split("cc \"pause durationInMinutes=1440\" 99999999", " ");
        System.out.println(LangUtils.toString(split,"{",", ", "}"));
    }
}
