// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.restore;

/** A file a restore could not restore as asked, and why. */
public class RestoreResult {

    /** What went wrong. */
    enum Problem {
        CHECKSUM_FAILED,
        UNABLE_TO_REPLACE_ORIGINAL,
        RESTORE_FAILED,
        SKIPPING_UNSUPPORTED_FILE,
        UNKNOWN
    }

    private final String outputPath;
    private final String actualOutputPath;
    private final Problem problem;
    private final String errorMessage;

    RestoreResult(String outputPath, String actualOutputPath, Problem problem, String errorMessage) {
        this.outputPath = outputPath;
        this.actualOutputPath = actualOutputPath;
        this.problem = problem;
        this.errorMessage = errorMessage;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Where the file went instead, when the original could not be replaced. */
    public String getActualOutputPath() {
        return actualOutputPath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isProblemChecksumFailed() {
        return problem == Problem.CHECKSUM_FAILED;
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return problem == Problem.UNABLE_TO_REPLACE_ORIGINAL;
    }

    public boolean isRestoreFailed() {
        return problem == Problem.RESTORE_FAILED;
    }

    public boolean isSkippingUnsupportedFile() {
        return problem == Problem.SKIPPING_UNSUPPORTED_FILE;
    }

    public boolean isProblemUnknown() {
        return problem == Problem.UNKNOWN;
    }

    /** The restore tool is not used here, so it never times out. */
    public boolean isProblemRestoreToolTimedOut() {
        return false;
    }

    /** The restore tool is not used here, so it never fails. */
    public boolean isProblemRestoreToolFailed() {
        return false;
    }

    @Override
    public String toString() {
        return "RestoreResult[" + outputPath + ", " + problem + ", actual=" + actualOutputPath + ", error=" + errorMessage + "]";
    }
}
