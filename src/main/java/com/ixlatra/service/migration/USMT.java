/*
 * Runs one USMT job, ScanState for backups or LoadState for imports, as a child process and
 * streams its progress to the UI. The constructor builds the argument list once and takes its
 * second element as the output path. runJob checks, in order, that the executable exists and the
 * output directory exists or can be created, that the binary has the expected signature and
 * original file name, and that usmtDir is a directory, and only then starts the process there.
 * Each failed check returns a USMTReturn with code -1 and a message instead of throwing.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.USMTMessage;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;
import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USMT {
    private static final Logger log = LoggerFactory.getLogger(USMT.class, "USMT:: ");

    /**
     * Publisher name passed to cpNative.verifyWindowsBinary; runJob refuses to start an executable
     * whose signature check fails against it.
     */
    private static final String EXPECTED_SIGNING_AUTHORITY = "Microsoft Corporation";

    /**
     * Type of USMT to run.
     */
    public enum JobType {
        /**
         * Each job type pairs the executable looked up under usmtDir with the name of its log
         * file.
         */
        Backup("ScanState.exe", "ScanState.log"), Import("LoadState.exe", "LoadState.log");

        private final String exeName;
        private final String logFileName;

        JobType(final String exeName, final String logFileName) {
            this.exeName = exeName;
            this.logFileName = logFileName;
        }

        public String getExeName() {
            return exeName;
        }

        public String getLogFileName() {
            return logFileName;
        }
    }

    /**
     * Last non-progress output line, kept per instance and carried across getOutputMessage calls;
     * it starts empty, so a progress line seen first gets an empty prefix.
     */
    private String currentUSMTStep = "";
    private final ICPNative cpNative;
    private final IWindowsFileMetadata windowsFileMetadata;
    private final UIController uiController;
    protected final JobType jobType;
    protected final String usmtDir;
    private final String outputPath;
    private final List<String> processArgs;

    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public static class UsmtFactory implements IUsmtFactory
    {
        /**
         * Forwards to the protected constructor, which takes jobType before usmtDir, the reverse
         * of this method's parameter order.
         */
        @Override
        public USMT newUsmt(final ICPNative icpNative,
                            final IWindowsFileMetadata windowsFileMetadata,
                            final UIController uiController,
                            final String usmtDir,
                            final JobType jobType,
                            final USMTArgumentsBuilder argumentsBuilder,
                            String userProfileLoadStateArgs) {
            return new USMT(icpNative, windowsFileMetadata, uiController, jobType, usmtDir, argumentsBuilder, userProfileLoadStateArgs);
        }
    }

    protected USMT(final ICPNative cpNative,
                   final IWindowsFileMetadata windowsFileMetadata,
                   final UIController uiController,
                   final JobType jobType,
                   final String usmtDir,
                   final USMTArgumentsBuilder argumentsBuilder,
                   String userProfileLoadStateArgs) {
        this.cpNative = cpNative;
        this.windowsFileMetadata = windowsFileMetadata;
        this.uiController = uiController;
        this.jobType = jobType;
        this.usmtDir = usmtDir;
        // The builder returns the full command line; the precondition requires at least three
        // elements and throws IllegalStateException otherwise, and element 1 is read as the output
        // path, so the builder must put it there.
        processArgs = argumentsBuilder.build(this.jobType, userProfileLoadStateArgs);
        Preconditions.checkState(processArgs.size() >= 3);
        this.outputPath = processArgs.get(1);
    }

    public String getOutputPath() {
        return outputPath;
    }

    public USMTReturn runJob() {
        // Check for executable existence and signature.
        final String exePath = Paths.get(usmtDir).resolve(jobType.getExeName()).toString();
        // A missing executable or an output directory that cannot be created returns -1 with a
        // message naming that path.
        final String invalidLocation = validatePaths(exePath, outputPath);
        if (invalidLocation != null) {
            return new USMTReturn(-1, processArgs, invalidLocation + " is not a valid path", outputPath);
        }

        boolean signedAndVerified = cpNative.verifyWindowsBinary(exePath, EXPECTED_SIGNING_AUTHORITY);
        if (!signedAndVerified) {
            // Never attempt execution if the binary is not signed.
            return new USMTReturn(-1, processArgs,
                    "The executable '" + exePath + "' was not digitally signed and is untrustworthy.", outputPath);
        }
        try {
            String originalFileName = windowsFileMetadata.getFileMetadataInformation(exePath,
                    IWindowsFileMetadata.FileInformationKey.OriginalFilename);
            // The OriginalFilename metadata must equal the job's executable name, so a signed
            // binary merely renamed to ScanState.exe or LoadState.exe is still refused.
            if (!jobType.getExeName().equals(originalFileName)) {
                return new USMTReturn(-1, processArgs,
                        "The executable '" + exePath + "' was not the expected executable and is untrustworthy.",
                        outputPath);
            }
        } catch (IOException ex) {
            return new USMTReturn(-1, processArgs,
                    "The executable '" + exePath + "' cannot be read on the given path: " + ex.getMessage(),
                    outputPath);
        }

        // Check for working directory existence.
        final Path workingDirectory = Paths.get(usmtDir).toAbsolutePath();
        if (!Files.exists(workingDirectory)) {
            return new USMTReturn(-1, processArgs, "The working directory '" + usmtDir + "' does not exist.",
                    outputPath);
        } else if (!Files.isDirectory(workingDirectory)) {
            return new USMTReturn(-1, processArgs, "The working directory '" + usmtDir + "' is not a directory.",
                    outputPath);
        }

        // Start the process.
        final ProcessBuilder pb = new ProcessBuilder(processArgs);
        pb.directory(workingDirectory.toFile());
        // Standard error is merged into standard output, so the single read loop below drains both
        // streams.
        pb.redirectErrorStream(true);
        log.debug("Starting USMT job; usmtDir={}, processArgs={}, pb.environment={}, {}", workingDirectory, processArgs, pb.environment(), this);
        Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            log.debug("IOException from USMT process", e);
            return new USMTReturn(-1, processArgs, e.getMessage(), outputPath);
        }

        // Pipe the results of STDOUT
        final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        String lastLine = null;
        try {
            while ((line = br.readLine()) != null) {
                // Blank lines and lines containing "return code" are neither logged nor sent, and
                // they do not replace lastLine.
                if (line.trim().length() > 0) {
                    if (line.contains("return code")) {
                        continue;
                    }
                    // Drops every character outside printable ASCII 0x20 to 0x7E, so lastLine and
                    // the UI messages hold only those characters.
                    lastLine = line.replaceAll("[^\\x20-\\x7e]", "");
                    log.info("USMT file result: {}", lastLine);

                    String outputMessage = getOutputMessage(lastLine);
                    uiController.sendMessage(null, new USMTMessage(outputMessage));
                }
            }
        } catch (IOException e) {
            log.debug("IOException, killing child USMT process", e);
            // A read failure kills the child; the code still goes on to waitFor and returns the
            // exit value of the destroyed process.
            p.destroy();
        }

        try {
            p.waitFor();
        } catch (InterruptedException e) {
            log.debug("Child process interrupted", e);
            return new USMTReturn(-1, processArgs, e.getMessage(), outputPath);
        }
        final int val = p.exitValue();
        // Returns the exit code together with the last printable output line, which stays null if
        // the process printed nothing non-blank.
        return new USMTReturn(val, processArgs, lastLine, outputPath);
    }

    /**
     * Returns the first unusable path, or null when both are usable; a missing output directory is
     * created here as a side effect, and an existing output path is accepted without checking that
     * it is a directory.
     */
    private String validatePaths(String exePath, String outputPath) {
        File exe = fileUtilityService.newFile(exePath);
        File output = fileUtilityService.newFile(outputPath);
        if (!exe.exists()) {
            return exePath;
        } else if (!output.exists()) {
            if (!output.mkdirs()) {
                return outputPath;
            }
        }
        return null;
    }

    private String getOutputMessage(final String inputMessage) {
        // Matches progress fragments such as "(3 of 10): 45% done"; with the step "Scanning" that
        // line becomes "Scanning (3 of 10): 45% done".
        Pattern p = Pattern.compile("(?i)\\(\\d+ of \\d+\\):\\s+\\d+%\\s+done");
        Matcher m = p.matcher(inputMessage);
        if(m.find()){
            return String.format("%s %s", currentUSMTStep, m.group(0));
        }
        // Any other line becomes the new step and is shown unchanged.
        currentUSMTStep = inputMessage;
        return inputMessage;
    }

    @Override
    public String toString() {
        return "USMT [jobType=" + jobType + ", usmtDir=" + usmtDir + ", processArgs="
                + processArgs + "]";
    }
}
