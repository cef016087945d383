// Stand-in for the vendor's file transfer module, written from its callers: keeps the modules it offers; no transfers.
package com.ixlatra.common.filetransfer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;

/**
 * The process-wide file transfer service: named folders ("modules") that a peer may fetch files
 * from, and the peer agent that takes part in the sessions.
 */
public class FileTransferService {

    private static final Logger log = LoggerFactory.getLogger(FileTransferService.class);

    private static volatile FileTransferService instance;

    private final Map<String, File> modules = new ConcurrentHashMap<>();
    private final Map<String, Level> moduleLogLevels = new ConcurrentHashMap<>();
    private final FileTransferAgent peerAgent = new FileTransferAgent();

    private FileTransferService() {
    }

    public static synchronized void init(int senders, int receivers, MessageHandlingTelemeter telemeter) {
        if (instance == null) {
            instance = new FileTransferService();
            log.info("FileTransferService started, senders={}, receivers={}", senders, receivers);
        }
    }

    public static FileTransferService getInstance() {
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.modules.clear();
            instance = null;
            log.info("FileTransferService stopped");
        }
    }

    public void addModule(String name, File directory) throws FileNotFoundException {
        if (!directory.isDirectory()) {
            throw new FileNotFoundException("No module folder " + directory);
        }
        modules.put(name, directory);
    }

    public void setModuleLogLevel(String name, Level level) {
        moduleLogLevels.put(name, level);
    }

    public FileTransferAgent getPeerAgent() {
        return peerAgent;
    }
}
