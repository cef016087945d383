/*
 * Declares a single factory method that builds a USMT object from OS helpers, the UI controller, a
 * directory, a job type and argument inputs.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;

public interface IUsmtFactory {

    public USMT newUsmt(ICPNative icpNative, IWindowsFileMetadata windowsFileMetadata, UIController uiController,
                        String usmtDir, USMT.JobType jobType, USMTArgumentsBuilder argumentsBuilder, String userProfileLoadStateArgs);
}
