/*
 * Declares one callback that receives the file data items of a batch that has been sent.
 */
package com.renrilin.engine.v3.datapipe;

import com.renrilin.engine.v3.messages.FileDataItem;

import java.util.List;

public interface IDataPipeObserver {

	void onBatchSent(List<FileDataItem> fileDataItems);
	
}
