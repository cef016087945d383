// Stand-in for the vendor's native stat structure, written from its callers: a file's owner and group ids.
package com.renrilin.jna.types;

public class Stat {

    private final int uid;
    private final int gid;

    public Stat(int uid, int gid) {
        this.uid = uid;
        this.gid = gid;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }
}
