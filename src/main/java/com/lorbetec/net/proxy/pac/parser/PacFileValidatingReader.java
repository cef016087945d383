package com.lorbetec.net.proxy.pac.parser;

import com.renrilin.io.BinaryByteUnit;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PacFileValidatingReader {
    /**
     * The file size must be strictly below this limit.
     */
    private static final long MAX_FILE_SIZE = BinaryByteUnit.MEGABYTE.asBytes(10L).longValue();
    /**
     * Requires FindProxyForURL with exactly two parameters and a non-empty body. DOTALL lets the
     * body span lines, and find() accepts it anywhere in the file.
     */
    private static final String FUNCTION_ENTRY_REGEX = "function\\s+FindProxyForURL\\s*\\(\\s*\\w+\\s*,\\s*\\w+\\s*\\)\\s*\\{.+\\}";

    private final File pacFile;
    private final Pattern functionEntryPattern;

    /**
     * Set after the first successful read. Afterwards the file is not reread, even if it changes.
     */
    private Optional<String> validatedContent;

    private final FileUtilityService fileUtilityService;

    private static final Logger log = LoggerFactory.getLogger(PacFileValidatingReader.class, "PROXY:: ");

    /**
     * Constructor.
     * @param pacFile file handle
     */
    public PacFileValidatingReader(File pacFile) {
        this(pacFile, new FileUtilityService());
    }

    /**
     * Constructor.
     * @param pacFile file handle
     * @param fileUtilityService file utilities
     */
    public PacFileValidatingReader(File pacFile, FileUtilityService fileUtilityService) {
        Objects.requireNonNull(pacFile);
        Objects.requireNonNull(fileUtilityService);

        this.pacFile = pacFile;
        this.functionEntryPattern = Pattern.compile(FUNCTION_ENTRY_REGEX, Pattern.DOTALL);
        this.validatedContent = Optional.empty();
        this.fileUtilityService = fileUtilityService;
    }

    /**
     * Returns whether or not the file size is valid
     */
    public boolean isFileSizeValid() {
        // File.length() returns 0 for a missing file, so existence is checked separately in
        // isValid.
        return pacFile.length() < MAX_FILE_SIZE;
    }

    /**
     * Returns the file's validated content
     */
    public Optional<String> getValidatedContent() {
        if (this.isValid()) {
            return this.validatedContent;
        }
        return Optional.empty();
    }

    /**
     * Check if the pac file is valid.
     * @return true if the file exists, its size is valid and the function entry is present
     */
    private boolean isValid() {
        // Content is read only after the existence and size checks pass.
        return pacFile.exists() && this.isFileSizeValid() && this.isValidContent();
    }

    /**
     * @return true if pac file contents are valid(ish)
     */
    private boolean isValidContent() {

        // Content already validated
        if (this.validatedContent.isPresent()) {
            // Cached content skips rereading and rematching.
            return true;
        }

        // In order to test a file we have to be able to read it.
        if (!pacFile.canRead() || !pacFile.exists()) {
            return false;
        }
        boolean isValid = false;
        try {
            final String candidateFileContents = fileUtilityService.getFileContentsAsString(pacFile);
            final Matcher matcher = functionEntryPattern.matcher(candidateFileContents);
            if (matcher.find()) {
                isValid = true;
                this.validatedContent = Optional.of(candidateFileContents);
            }
        } catch (IOException ex) {
            // An IO failure leaves the content empty and reports the file invalid.
            log.debug("Unable to validate pac file contents: {}", ex.getMessage());
        }
        return isValid;
    }
}
