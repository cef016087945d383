// Stand-in for the vendor's legacy peer message, written from its callers: a plain serializable data class.
package com.ixlatra.common.peer.message;

import com.renrilin.messaging.message.Message;

/**
 * The version of a peer and the oldest version it talks to.
 */
public class VersionMessage extends Message implements ISourceMessage, ITargetMessage {

    private static final long serialVersionUID = 1L;

    private long version;
    private long minimumVersion;

    public VersionMessage() {
    }

    public VersionMessage(long version, long minimumVersion) {
        this.version = version;
        this.minimumVersion = minimumVersion;
    }

    public long getVersion() {
        return version;
    }

    public long getMinimumVersion() {
        return minimumVersion;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", minimumVersion=" + minimumVersion + "]";
    }
}
