// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * The end of a log file copied to the authority.
 */
public class CPCLogCopyDoneMessage extends Message {

    private static final long serialVersionUID = 1L;

    private String filename;
    private long logTimestamp;
    private String extractName;

    public CPCLogCopyDoneMessage() {
    }

    public CPCLogCopyDoneMessage(String filename, long logTimestamp, String extractName) {
        this.filename = filename;
        this.logTimestamp = logTimestamp;
        this.extractName = extractName;
    }

    public String getFilename() {
        return filename;
    }

    public long getLogTimestamp() {
        return logTimestamp;
    }

    public String getExtractName() {
        return extractName;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[filename=" + filename + ", logTimestamp=" + logTimestamp + ", extractName=" + extractName + "]";
    }
}
