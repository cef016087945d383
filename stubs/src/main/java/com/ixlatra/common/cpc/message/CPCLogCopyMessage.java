// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.Message;

/**
 * One chunk of a log file copied to the authority.
 */
public class CPCLogCopyMessage extends Message {

    private static final long serialVersionUID = 1L;

    private String filename;
    private long logTimestamp;
    private byte[] data;
    private int limit;

    public CPCLogCopyMessage() {
    }

    public CPCLogCopyMessage(String filename, long logTimestamp, byte[] data, int limit) {
        this.filename = filename;
        this.logTimestamp = logTimestamp;
        this.data = data;
        this.limit = limit;
    }

    public String getFilename() {
        return filename;
    }

    public long getLogTimestamp() {
        return logTimestamp;
    }

    public byte[] getData() {
        return data;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[filename=" + filename + ", logTimestamp=" + logTimestamp + ", limit=" + limit + "]";
    }
}
