/*
 * Records one file in flight by its id and path, plus the checksums of blocks sent so far;
 * addSentBlockChecksum appends them in call order to the list that the getter returns directly.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.util.ArrayList;
import java.util.List;

public class InFlightWorkItem {
	private final FileId fileId;
	private final String path;
	private List<MD5Value> sentBlockChecksums;
	
	public InFlightWorkItem(FileId fileId, String path) {
		this.fileId = fileId;
		this.path = path;
		this.sentBlockChecksums = new ArrayList<MD5Value>();
	}
	
	public void addSentBlockChecksum(MD5Value blockChecksum) {
		this.sentBlockChecksums.add(blockChecksum);
	}
	
	public FileId getFileId() {
		return fileId;
	}
	
	public String getPath() {
		return path;
	}
	
	public List<MD5Value> getSentBlockChecksums() {
		return sentBlockChecksums;
	}
}
