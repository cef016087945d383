// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cps.message;

import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The root paths this device can back up.
 */
public class CPSGetRootPathsResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private ArrayList<RemotePath> paths;

    public CPSGetRootPathsResponseMessage() {
    }

    public CPSGetRootPathsResponseMessage(Collection<RemotePath> paths) {
        this.paths = new ArrayList<>(paths);
    }

    public List<RemotePath> getPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return super.toString() + "[paths=" + paths + "]";
    }
}
