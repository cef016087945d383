package com.ixlatra.service.ui.http.messageHandler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage.LogMessage;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.IC42LoggerConfigWrapper;
import com.renrilin.logging.LoggerFactoryWrapper;
import com.renrilin.service.log.ServiceLogSetup;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * History log: lines HistoryLogger writes through the service's logging configuration
 * (conf/service.log.xml, logger "history") are found and read back as the UI controller does for
 * GetHistoryLog, and parsed by the response handler; a missing file and malformed lines.
 */
class GetHistoryLogResponseMessageHandlerTest {

    private final FileUtilityService files = new FileUtilityService();

    @TempDir
    Path log;

    @Test
    void historyWrittenByTheServiceIsReadBack() throws Exception {
        LoggerContext logging = (LoggerContext) LogManager.getContext(false);
        URI loggingBefore = logging.getConfigLocation();
        String logPathBefore = System.getProperty("c42.log.path");
        long before;
        long after;
        try {
            // The service's own log setup, short of sending System.out to the log.
            new ServiceLogSetup(files, new IC42LoggerConfigWrapper() {
            }, new LoggerFactoryWrapper() {
                @Override
                public void redirectStandardOutAndError() {
                }
            }).configure(log);
            HistoryLogger.init();
            before = System.currentTimeMillis();
            HistoryLogger.info("DownloadManager.complete", "42");
            HistoryLogger.warning("DownloadManager.error.retry");
            HistoryLogger.info("no.such.key"); // unknown keys are not written
            after = System.currentTimeMillis();
        } finally {
            // The JVM's logging as it was, before the temp folder goes.
            if (logPathBefore == null) {
                System.clearProperty("c42.log.path");
            } else {
                System.setProperty("c42.log.path", logPathBefore);
            }
            if (loggingBefore != null) {
                logging.setConfigLocation(loggingBefore);
            } else {
                logging.setConfiguration(new DefaultConfiguration());
            }
        }

        List<LogMessage> read = handle(files.readBytes(historyFile().getAbsolutePath()));

        assertEquals(2, read.size(), read.toString());
        assertEquals('I', read.get(0).getLevel());
        assertEquals("Upgrade 42 downloaded", read.get(0).getMessage());
        assertEquals('W', read.get(1).getLevel());
        assertEquals("Upgrade download failed, will retry later", read.get(1).getMessage());
        // The file keeps the minute only.
        long timestamp = read.get(0).getTimestamp();
        assertTrue(timestamp > before - 60_000 && timestamp <= after, timestamp + " not within the minute of " + before);
    }

    @Test
    void aMissingHistoryIsNotFoundAndTheNewerOfTheTwoFileNamesIsRead() throws Exception {
        File missing = historyFile();
        assertEquals(log.resolve("history.log").toFile(), missing);
        // The UI controller answers this exception with an empty history.
        assertThrows(FileNotFoundException.class, () -> files.readBytes(missing.getAbsolutePath()));
        assertTrue(handle(new byte[0]).isEmpty());

        // A history.log left by an older version beside the rotated history.log.0: the newer wins.
        Path old = Files.writeString(log.resolve("history.log"), "I 01/02/20 09:15AM old\n");
        Path rotated = Files.writeString(log.resolve("history.log.0"), "I 01/02/21 09:15AM new\n");
        Files.setLastModifiedTime(old, FileTime.fromMillis(1_000_000_000_000L));
        assertEquals(rotated.toFile(), historyFile());
        Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        assertEquals(old.toFile(), historyFile());
    }

    @Test
    void malformedLinesDoNotStopTheRestFromBeingRead() throws Exception {
        List<LogMessage> read = handle(String.join("\n",
                "W 13/45/xx 10:00PM bad date",
                "garbage",
                "",
                "I 03/04/21 01:05PM Backup completed").getBytes(UTF_8));

        assertEquals(4, read.size(), read.toString());
        assertEquals('W', read.get(0).getLevel());
        assertEquals("bad date", read.get(0).getMessage());
        assertEquals(0, read.get(0).getTimestamp());
        assertEquals("garbage", read.get(1).getMessage());
        assertEquals(0, read.get(1).getTimestamp());
        assertNull(read.get(2).getMessage());
        assertEquals("Backup completed", read.get(3).getMessage());
        assertEquals(new java.text.SimpleDateFormat(HistoryLogger.DATE_FORMAT).parse("03/04/21 01:05PM").getTime(),
                read.get(3).getTimestamp());
    }

    /** The file the UI controller reads for GetHistoryLog. */
    private File historyFile() {
        return HistoryLogger.getFile(log.resolve("history.log").toString());
    }

    private static List<LogMessage> handle(byte[] history) throws Exception {
        GetHistoryLogResponseMessage response = new GetHistoryLogResponseMessage(history);
        new GetHistoryLogResponseMessageHandler(null, null).handle(null, response);
        assertNull(response.getHistoryBytes());
        return response.getMessages();
    }
}
