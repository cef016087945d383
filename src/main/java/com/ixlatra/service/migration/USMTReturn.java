/*
 * Holds the outcome of one USMT run: its exit code, arguments, message and output directory, with
 * success worked out once in the constructor.
 */
package com.ixlatra.service.migration;

import java.util.List;

public class USMTReturn {
    private final int code;
    private final List<String> args;
    private final String message;
    private final boolean success;
    private final String usmtOutputDir;

    public USMTReturn(int code, List<String> args, String message, String usmtOutputDir) {
        this.code = code;
        this.args = args;
        // A null message becomes a fixed placeholder, so getMessage and toString never show null.
        this.message = message != null ? message : "NO_USMT_EXIT_MESSAGE_FOUND";
        // Exit codes 0 and 3 count as success; for example, 3 gives true and 1 gives false.
        this.success = code == 0 || code == 3;
        this.usmtOutputDir = usmtOutputDir;
    }

    public int getCode() {
        return code;
    }

    public List<String> getArgs() {
        return args;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getUsmtOutputPath() {
        return this.usmtOutputDir;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("USMTReturn [");
        builder.append("code=").append(code);
        builder.append(", success=").append(success);
        builder.append(", args=").append(args);
        builder.append(", message=").append(message);
        builder.append(", usmtOutputDir=").append(usmtOutputDir);
        builder.append("]");
        return builder.toString();
    }
}
