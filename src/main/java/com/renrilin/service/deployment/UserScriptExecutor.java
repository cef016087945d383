/*
 * Picks the script for the current OS (macOS, Windows or Linux), writes it to a temp file, runs it
 * through bash or cmd.exe /c in that file's directory, and parses its standard output into a
 * username, a home directory and an optional org registration key. execute chooses the script,
 * then attemptExecution creates the file, runs and parses it, and deletes the file in a finally
 * block once it exists. Failures surface as ScriptExecutionException tagged with a private Error
 * value. An OS outside the three throws EnvironmentDoesNotSupportUserScriptExecution.
 * generateScriptFile and createRunner are protected, so a subclass can replace file creation or
 * process running.
 */
package com.renrilin.service.deployment;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.FilesUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

class UserScriptExecutor {
    private static final Logger log = LoggerFactory.getLogger(UserScriptExecutor.class);

    // Variable names the script prints to its standard output; they are not passed in
    private static final String C42_OUTPUT_VAR_USERNAME = "C42_USERNAME";
    private static final String C42_OUTPUT_VAR_USER_HOME_DIR = "C42_USER_HOME";
    private static final String C42_OUTPUT_VAR_ORG_REG_KEY = "C42_ORG_REG_KEY";
    // Same values under alternative names, checked before the C42_ ones
    private static final String AGENT_OUTPUT_VAR_USERNAME = "AGENT_USERNAME";
    private static final String AGENT_OUTPUT_VAR_USER_HOME_DIR = "AGENT_USER_HOME";
    private static final String AGENT_OUTPUT_VAR_ORG_REG_KEY = "AGENT_ORG_REG_KEY";

    /**
     * Temp file name prefix; the extension comes from the chosen ScriptEnvExec.
     */
    private static final String USER_SCRIPT_FILE_NAME_PREFIX = "cpUserScript-";

    private final FilesUtilityService filesUtilityService;

    /**
     * Tags which step failed and is passed as the first argument of ScriptExecutionException.
     */
    private enum Error {
        NON_ZERO_EXIT_CODE,
        USERNAME_NOT_IN_OUTPUT,
        USER_HOME_DIR_NOT_IN_OUTPUT,
        EXECUTION_ERROR,
        UNABLE_TO_WRITE_SCRIPT_FILE,
    }

    /**
     * Per-OS file extension and interpreter prefix. The script's absolute path is appended after
     * executorCmds, so Windows runs cmd.exe /c followed by the .bat path.
     */
    private enum ScriptEnvExec {
        Mac(".sh", "bash"),
        WindowsBatch(".bat", "cmd.exe", "/c"),
        Linux(".sh", "bash");

        private final String fileExtension;
        private final List<String> executorCmds;

        ScriptEnvExec(String fileExtension, String... executorCmds) {
            this.fileExtension = fileExtension;
            // Copied into an immutable list so a shared enum constant's command cannot be altered
            // through getExecutorCmds.
            this.executorCmds = ImmutableList.copyOf(executorCmds);
        }

        private String getFileExtension() {
            return fileExtension;
        }

        private List<String> getExecutorCmds() {
            return executorCmds;
        }

    }

    /**
     * Pairs the script text with the executor for the OS it was chosen for.
     */
    static class UserScript {
        private final String scriptContents;
        private final ScriptEnvExec scriptEnvExec;

        private UserScript(String scriptContents, ScriptEnvExec scriptEnvExec) {
            this.scriptContents = scriptContents;
            this.scriptEnvExec = scriptEnvExec;
        }

    }

    @Inject
    public UserScriptExecutor(FilesUtilityService filesUtilityService) {
        this.filesUtilityService = filesUtilityService;
    }

    /**
     * Only the current OS's script is used and the others are ignored. A null or blank script
     * gives an empty result; otherwise this returns parsed results or throws.
     */
    public Optional<UserScriptExecutionResults> execute(String macScript, String winScript, String linuxScript) {
        var userScript = getUserScriptToExecuteBasedOnEnvironment(macScript, winScript, linuxScript);
        if (userScript.isEmpty()) {
            log.info("No user script available to run for this environment");
        }
        return userScript.map(this::attemptExecution);
    }

    private UserScriptExecutionResults attemptExecution(UserScript userScript) {
        // Stays null if temp file creation fails, so the finally block skips the delete.
        Path scriptPath = null;
        try {
            scriptPath = generateScriptFile(userScript);
            return executeScriptAndParseOutput(userScript.scriptEnvExec, scriptPath.toFile());
        } catch (IOException e) {
            // Only generateScriptFile throws IOException here, because executeScriptAndParseOutput
            // wraps its own.
            throw new ScriptExecutionException(Error.UNABLE_TO_WRITE_SCRIPT_FILE, "Unable to write user script file", e);
        } finally {
            if (scriptPath != null) {
                log.debug("Deleting temporary user script file: {}", scriptPath);
                try {
                    // A delete failure is only logged, so it neither hides the returned result nor
                    // replaces an exception already in flight.
                    filesUtilityService.delete(scriptPath);
                } catch (IOException e) {
                    log.warn("Unable to delete temporary script file: {}", scriptPath, e);
                }
            }
        }
    }

    /**
     * isNotBlank treats null, empty and whitespace-only text as no script. An unsupported OS
     * throws even when scripts are given.
     */
    private Optional<UserScript> getUserScriptToExecuteBasedOnEnvironment(String macScript, String winScript, String linuxScript) {
        final Os currentOs = SystemProperties.getOs();
        if (currentOs == Os.Macintosh) {
            return StringUtils.isNotBlank(macScript) ? Optional.of(new UserScript(macScript, ScriptEnvExec.Mac)) : Optional.empty();
        } else if (currentOs == Os.Windows) {
            return StringUtils.isNotBlank(winScript) ? Optional.of(new UserScript(winScript, ScriptEnvExec.WindowsBatch)) : Optional.empty();
        } else if (currentOs == Os.Linux) {
            return StringUtils.isNotBlank(linuxScript) ? Optional.of(new UserScript(linuxScript, ScriptEnvExec.Linux)) : Optional.empty();
        } else {
            throw new EnvironmentDoesNotSupportUserScriptExecution("Operating system does not support executing a user script; os={}", currentOs);
        }
    }

    protected Path generateScriptFile(UserScript userScript) throws IOException {
        final Path scriptPath = filesUtilityService.createTempFile(USER_SCRIPT_FILE_NAME_PREFIX, userScript.scriptEnvExec.getFileExtension());
        // The platform default charset is used. The same bytes are written and hashed, so the
        // logged SHA-256 matches the file on disk.
        final byte[] rawScriptBytes = userScript.scriptContents.getBytes();
        filesUtilityService.write(scriptPath, rawScriptBytes);
        // Backup removal at JVM exit in case the finally-block delete fails.
        scriptPath.toFile().deleteOnExit();

        final SHA256Value sha2ofScript = SHA256Value.generateChecksum(rawScriptBytes);
        log.info("Created temporary user detection / deployment script file: {}, SHA-256: {}", scriptPath, sha2ofScript.toString());
        return scriptPath;
    }

    private UserScriptExecutionResults executeScriptAndParseOutput(ScriptEnvExec scriptEnvExec, File scriptFile) {
        final List<String> scriptExecutorCmdParts = ImmutableList.<String>builder().addAll(scriptEnvExec.getExecutorCmds())
                                                                                   .add(scriptFile.getAbsolutePath())
                                                                                   .build();
        log.info("Running user script: {}", scriptExecutorCmdParts);
        final ProcessBuilder processBuilder = new ProcessBuilder(scriptExecutorCmdParts);
        // Runs in the temp file's directory, so relative paths inside the script resolve there.
        processBuilder.directory(scriptFile.getParentFile());
        final SystemCommandRunner runner = createRunner(processBuilder);

        final StringBuilder standardOut = new StringBuilder();
        // The runner fills these builders, and they are read once start has returned the exit
        // code.
        runner.stdOut(standardOut);
        final StringBuilder standardError = new StringBuilder();
        runner.stdErr(standardError);
        final int exitCode;
        try {
            exitCode = runner.start();
        } catch (IOException e) {
            // Logs whatever output was captured before the failure.
            log.warn("Unable to run user script; standardOut={}, standardError={}", standardOut, standardError);
            throw new ScriptExecutionException(Error.EXECUTION_ERROR, "Unable to run user script, {}", e.getMessage(), e);
        }
        final String stdOut = standardOut.toString();
        // Any ScriptExecutionException thrown below, including a non-zero exit, first dumps the
        // full stdout and is then rethrown.
        try {
            if (exitCode != 0) {
                throw new ScriptExecutionException(Error.NON_ZERO_EXIT_CODE, "User script execution resulted in a non-zero exit code; exitCode={}", exitCode);
            }

            // The AGENT_ name is tried first and C42_ is the fallback; if neither is found, it
            // throws. For example, an output line "AGENT_USERNAME = user1" yields "user1".
            final String username = getVariableValue(stdOut, AGENT_OUTPUT_VAR_USERNAME).orElseGet(() ->
                    getVariableValue(stdOut, C42_OUTPUT_VAR_USERNAME).orElseThrow(() ->
                            new ScriptExecutionException(Error.USERNAME_NOT_IN_OUTPUT, "Unable to locate username variable in user script output"))
            );
            // Same lookup order as the username. An InvalidPathException from Paths.get is not a
            // ScriptExecutionException, so it bypasses the output dump.
            final Path userHomeDir = getVariableValue(stdOut, AGENT_OUTPUT_VAR_USER_HOME_DIR).map(Paths::get).orElseGet(() ->
                    getVariableValue(stdOut, C42_OUTPUT_VAR_USER_HOME_DIR).map(Paths::get).orElseThrow(() ->
                            new ScriptExecutionException(Error.USER_HOME_DIR_NOT_IN_OUTPUT, "Unable to locate user home directory variable in user script output"))
            );

            // The key is optional and is null when neither name appears.
            final String orgRegKey = getVariableValue(stdOut, AGENT_OUTPUT_VAR_ORG_REG_KEY).orElseGet(() ->
                    getVariableValue(stdOut, C42_OUTPUT_VAR_ORG_REG_KEY).orElse(null)
            );

            final UserScriptExecutionResults results = new UserScriptExecutionResults(username, userHomeDir, orgRegKey);
            log.info("Results of running user script: {}", results);
            return results;
        } catch (ScriptExecutionException e) {
            log.errorWithNewlines("Script failed to detect username or user home.\n\nOUTPUT:\n{}\n\n", stdOut);
            throw e;
        }
    }

    protected SystemCommandRunner createRunner(ProcessBuilder processBuilder) {
        return new SystemCommandRunner(processBuilder);
    }

    /**
     * Splits on "\n" and trims each line, which also drops a trailing "\r" from Windows output. It
     * then matches the name at the line start, optional spaces, "=" and the rest of the line,
     * returning the first non-blank value. For example, "  C42_USER_HOME= /home/u1 \r" gives
     * "/home/u1". A blank "C42_USERNAME=" is skipped in favour of a later non-blank one.
     */
    private static Optional<String> getVariableValue(String source, String variableName) {
        final var pattern = Pattern.compile("^" + variableName + "\\s*=\\s*(.*)");
        return Arrays.stream(source.split("\n"))
                     .map(String::trim)
                     .map(pattern::matcher)
                     .filter(Matcher::find)
                     .map(matcher -> matcher.group(matcher.groupCount()))
                     .filter(StringUtils::isNotBlank)
                     .findFirst();
    }

}
