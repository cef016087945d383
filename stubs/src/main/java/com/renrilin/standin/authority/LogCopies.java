// Authority server stand-in: receives the log archives a device copies to it ("getlogs server").
package com.renrilin.standin.authority;

import com.ixlatra.common.cpc.message.CPCLogCopyDoneMessage;
import com.ixlatra.common.cpc.message.CPCLogCopyMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Appends the chunks of a copied file, in order, to &lt;logs&gt;/&lt;device guid&gt;/&lt;file name&gt;.
 */
final class LogCopies {

    private static final Logger log = LoggerFactory.getLogger(LogCopies.class);

    private final Path logsDir;

    LogCopies(AuthorityConfig config) {
        this.logsDir = config.logsDir;
    }

    void copy(long guid, CPCLogCopyMessage message) throws IOException {
        final Path file = file(guid, message.getFilename());
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.copyOf(message.getData(), message.getLimit()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    void done(long guid, CPCLogCopyDoneMessage message) throws IOException {
        final Path file = file(guid, message.getFilename());
        log.info("Received log copy {} from {}: {} bytes", file, guid, Files.exists(file) ? Files.size(file) : 0);
    }

    /**
     * Only the file name of what the device names is used, so a copy stays in the device's folder.
     */
    private Path file(long guid, String filename) {
        return logsDir.resolve(Long.toString(guid)).resolve(Path.of(filename).getFileName());
    }
}
