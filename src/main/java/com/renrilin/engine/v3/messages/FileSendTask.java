/*
 * Send task that carries the FileVersionInfo for one transaction. Its queue size is whatever that
 * info reports, and toString embeds the info for logging.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;

public class FileSendTask extends AbstractSendTask {

    private final FileVersionInfo info;

    public FileSendTask(BackupDataPipeTransaction transaction, FileVersionInfo info) {
        super(transaction);
        this.info = info;
    }

    @Override
    public int size() {
        return info.size();
    }

    public FileVersionInfo getFileVersionInfo() {
        return info;
    }

    @Override
    public String toString() {
        return "FileSendTask [info=" + info + "]";
    }

}
