package com.ixlatra.common;

import java.io.Serializable;

/**
 * The version of a destination's mount info: a later transaction wins.
 */
public class MountVersionTx implements Comparable<MountVersionTx>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long version;

    public MountVersionTx(long version) {
        this.version = version;
    }

    @Override
    public int compareTo(MountVersionTx other) {
        return Long.compare(version, other.version);
    }

    @Override
    public String toString() {
        return Long.toString(version);
    }
}
