/*
 * Holds the outcome of extracting one file: either the checksums from a completed read or a reason
 * the file metadata is missing, plus the number of bytes extracted. Each constructor fills one
 * side and leaves the other empty, so callers can tell the two kinds apart by which optionals are
 * present.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.engine.v3.fileprocessing.MissingFileMetadataReason;
import com.google.common.base.Preconditions;

import java.util.Optional;

class BlockExtractorResult {
	private final Optional<MD5Value> md5Value;
	private final Optional<SHA256Value> sha256Value;
	private final Optional<MissingFileMetadataReason> missingFileMetadataReason;
	private final long numBytesExtracted;

	BlockExtractorResult(DataChecksumResult dataChecksumResult, long numBytesExtracted) {
		Preconditions.checkNotNull(dataChecksumResult);
		// Either digest is empty if the checksum result returns null for it.
		this.sha256Value = Optional.ofNullable(dataChecksumResult.getSha256());
		this.md5Value = Optional.ofNullable(dataChecksumResult.getMd5());
		this.missingFileMetadataReason = Optional.empty();
		this.numBytesExtracted = numBytesExtracted;
	}

	BlockExtractorResult(MissingFileMetadataReason missingFieldReason, long numBytesExtracted) {
		this.sha256Value = Optional.empty();
		this.md5Value = Optional.empty();
		// A null reason throws NullPointerException, so this form always carries a reason.
		this.missingFileMetadataReason = Optional.of(Preconditions.checkNotNull(missingFieldReason));
		this.numBytesExtracted = numBytesExtracted;
	}

	long getNumBytesExtracted() {
		return numBytesExtracted;
	}

	Optional<MissingFileMetadataReason> getMissingFileMetadataReason() {
		return missingFileMetadataReason;
	}

	Optional<MD5Value> getMd5() {
		return md5Value;
	}

	Optional<SHA256Value> getSHA256() {
		return sha256Value;
	}
}
