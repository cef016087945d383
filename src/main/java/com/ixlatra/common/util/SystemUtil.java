package com.ixlatra.common.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs operating system commands.
 */
public final class SystemUtil {

    private static final Logger log = LoggerFactory.getLogger(SystemUtil.class);

    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private SystemUtil() {
    }

    /**
     * Runs the command line (double quotes group an argument) in runDir. With wait it returns
     * whether the command exited with 0, otherwise whether it started.
     */
    public static boolean executeCommand(String commandLine, File runDir, boolean wait) {
        final List<String> args = new ArrayList<>();
        final Matcher m = ARG.matcher(commandLine);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        try {
            log.info("Executing command={}, dir={}", commandLine, runDir);
            final Process p = new ProcessBuilder(args).directory(runDir).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!wait) {
                return true;
            }
            final int exit = p.waitFor();
            log.info("Command exited with {}, command={}", exit, commandLine);
            return exit == 0;
        } catch (Exception e) {
            log.warn("Unable to execute command={}", commandLine, e);
            return false;
        }
    }
}
