/*
 * Contract for extracting one file under a plan, reporting the outcome as a single pipe result.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionActiveStats;
import com.renrilin.keys.PlanUid;

public interface IDataExtractor {

    public DataPipeResult extract(final PlanUid planUid, final BackupSessionActiveStats activeStats);
}
