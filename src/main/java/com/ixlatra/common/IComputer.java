package com.ixlatra.common;

/**
 * A computer as the peer and backup layers see it.
 */
public interface IComputer {

    /**
     * Why a computer is not connected, as the UI shows it.
     */
    enum DisconnectedCode {
        NONE, CONNECTED, UNREACHABLE, NOT_AUTHORIZED, NEW_VERSION, OLD_VERSION
    }

    long getGuid();

    boolean isCpc();
}
