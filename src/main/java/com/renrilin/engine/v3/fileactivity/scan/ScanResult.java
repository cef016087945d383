/*
 * Immutable summary of one scan: why it stopped, how many files, directories and bytes it covered,
 * and its duration. Instances are made only through Builder, which requires a stop reason and a
 * file count before building.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class ScanResult {

	public enum StopReason {
		SUCCESSFUL,
		INTERRUPTED,
		ERROR,
		MISSING_CONFIG
	}

	private final StopReason stopReason;
	private final long numFilesScanned;
	private final long numDirsWalked;
	private final long numBytesScanned;
	private final long duration;

	private ScanResult(Builder builder) {
		this.stopReason = builder.stopReason;
		this.numFilesScanned = builder.numFilesScanned;
		this.numDirsWalked = builder.numDirsWalked;
		this.numBytesScanned = builder.numBytesScanned;
		this.duration = builder.duration;
	}

	public StopReason getStopReason() {
		return stopReason;
	}

	public long getNumFilesScanned() {
		return numFilesScanned;
	}

	public long getNumDirsWalked() {
		return numDirsWalked;
	}

	public long getNumBytesScanned() {
		return numBytesScanned;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return "ScanResult [stopReason=" + stopReason + ", numFilesScanned=" + numFilesScanned + ", numDirsWalked=" + numDirsWalked
				+ ", numBytesScanned=" + numBytesScanned + ", duration=" + duration + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ScanResult that = (ScanResult)o;
		// All five fields take part, so two results that differ only in duration are not equal.
		return (numFilesScanned == that.numFilesScanned) && (numDirsWalked == that.numDirsWalked) && (numBytesScanned == that.numBytesScanned)
				&& (duration == that.duration) && stopReason == that.stopReason;
	}

	@Override
	public int hashCode() {
		return Objects.hash(stopReason, numFilesScanned, numDirsWalked, numBytesScanned, duration);
	}

	public static class Builder {
		private StopReason stopReason;
		/**
		 * Boxed so that validate can tell an unset count from zero. It is unboxed when the
		 * ScanResult is constructed.
		 */
		private Long numFilesScanned;
		private long numDirsWalked = 0L;
		private long numBytesScanned;
		/**
		 * Stays -1 when no duration is set, as with the results PlanScanWork builds without
		 * walking the file system.
		 */
		private long duration = -1L;

		public Builder stopReason(StopReason stopReason) {
			this.stopReason = stopReason;
			return this;
		}

		public Builder numFilesScanned(long numFilesScanned) {
			this.numFilesScanned = numFilesScanned;
			return this;
		}

		public Builder numDirsWalked(long numDirsWalked) {
			this.numDirsWalked = numDirsWalked;
			return this;
		}

		public Builder numBytesScanned(long numBytesScanned) {
			this.numBytesScanned = numBytesScanned;
			return this;
		}

		public Builder duration(long duration) {
			this.duration = duration;
			return this;
		}

		public ScanResult build() {
			validate();
			ScanResult result = new ScanResult(this);
			return result;
		}

		private void validate() {
			// checkNotNull throws NullPointerException with the given message. So build fails
			// before any ScanResult is created if stopReason or numFilesScanned was never set.
			Preconditions.checkNotNull(stopReason, "stopReason may not be null");
			Preconditions.checkNotNull(numFilesScanned, "numFilesScanned should be set");
		}
	}
}
