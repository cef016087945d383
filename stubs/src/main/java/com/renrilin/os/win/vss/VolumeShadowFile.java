// Stand-in for the vendor's VSS library, written from its callers: a file as read from a snapshot.
package com.renrilin.os.win.vss;

import java.io.File;

public class VolumeShadowFile extends File {

    private static final long serialVersionUID = 1L;

    public VolumeShadowFile(String shadowPath) {
        super(shadowPath);
    }
}
