/*
 * Declares one callback that takes a session, a file activity event and a total byte count, and
 * returns a DataPipeResult.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;

public interface IDataPipeDelegate {

    DataPipeResult afterInFlightWorkInserted(BackupSessionId sessionId, FileActivityEvent event, long numBytesTotalTxn);

}
