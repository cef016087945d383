package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.renrilin.os.ICPNative;
import com.renrilin.os.win.IWindowsFileMetadata;

public interface IUsmtFactory {

    /**
     * Builds a USMT for the given job type, source location and argument builder.
     */
    public USMT newUsmt(ICPNative native_, IWindowsFileMetadata winFileMetadata, UIController uiController,
                        String scanstateSrcLocation, USMT.JobType scanstate, USMTArgumentsBuilder scanArgs, String null_);
}
