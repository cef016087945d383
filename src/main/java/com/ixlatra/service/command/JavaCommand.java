/*
 * Reads or changes JVM settings of the service through runtime API commands: "mx" for maximum heap
 * memory and "ip4" for preferring IPv4, each updating first when a value is given and then
 * returning the current setting. A "restart" option restarts the service, but only after the
 * subcommand completed without an exception. Usage errors propagate to the caller. A
 * CommandException keeps its own error code, and any other throwable is reported as a SYSTEM
 * error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ServiceRestartApiCmd;
import com.renrilin.service.dscp.PreferIP4GetApiCmd;
import com.renrilin.service.dscp.PreferIP4UpdateApiCmd;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryGetApiCmd;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryUpdateApiCmd;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class JavaCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(JavaCommand.class);

    private interface Option {

        String MX = "mx";
        String IP4 = "ip4";
        String RESTART = "restart";

    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        var command = getArgument(0, true, args);
        var value = getArgument(1, false, args);

        try {
            String resultString;
            // Objects.equals is case-sensitive, so "MX" is treated as an invalid subcommand.
            if (Objects.equals(command, Option.MX)) {
                resultString = mx(value);
            } else if (Objects.equals(command, Option.IP4)) {
                resultString = ip4(value);
            } else {
                throw new CommandUsageException("Invalid subcommand");
            }
            result.setResult(resultString);
        } catch (CommandUsageException e) {
            throw e;
        } catch (CommandException e) {
            log.warn("Unable to run java command (subcommand={}, value={})", command, value, e);
            result.setError(e.getError());
            result.setResult(e.getMessage());
            return;
        } catch (Throwable e) {
            log.warn("Unable to run java command (subcommand={}, value={})", command, value, e);
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult(e.getMessage());
            return;
        }

        // Reached only when the subcommand succeeded; every failure path above returns or throws
        // first.
        var restart = isOption(Option.RESTART, args);
        if (restart) {
            runtime.run(new ServiceRestartApiCmd());
        }
    }

    private String mx(String value) {
        log.info("Running java command, subcommand=mx, value={}", value);
        Optional<String> maxHeapMemory;
        if (StringUtils.isNotBlank(value)) {
            maxHeapMemory = runtime.run(new MaxHeapMemoryUpdateApiCmd(value));
        } else {
            maxHeapMemory = runtime.run(new MaxHeapMemoryGetApiCmd());
        }
        // "none" is returned when the runtime reports no configured maximum heap.
        return maxHeapMemory.orElse("none");
    }

    private String ip4(String value) {
        log.info("Running java command, subcommand=ip4, value={}", value);
        if (StringUtils.isNotBlank(value)) {
            // Boolean.parseBoolean yields true only for "true", ignoring case, so "yes" or "1" set
            // the preference to false; the setting is then read back to report what took effect.
            runtime.run(new PreferIP4UpdateApiCmd(Boolean.parseBoolean(value)));
        }
        var preferIP4 = runtime.run(new PreferIP4GetApiCmd());
        return preferIP4.toString();
    }
}
