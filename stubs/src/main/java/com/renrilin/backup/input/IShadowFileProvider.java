// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;

import java.io.File;
import java.util.Optional;

/** Gives the shadow copy of a file (Windows volume shadow copies); empty where there is none. */
public interface IShadowFileProvider {

    Optional<VolumeShadowFile> getVolumeShadowFile(File realFile, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck);
}
