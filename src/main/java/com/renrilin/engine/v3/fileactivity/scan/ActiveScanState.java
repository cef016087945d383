/*
 * Immutable value telling what the scanner is doing: idle, walking the file system for a plan, or
 * traversing for a plan with a path-selection hash. Instances come only from the three static
 * factories, so each phase has a fixed set of present fields. Equality and hashing cover the phase
 * and both optionals, so any two idle states are equal.
 */
package com.renrilin.engine.v3.fileactivity.scan;

import com.renrilin.crypto.MD5Value;
import com.renrilin.keys.PlanUid;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class ActiveScanState {

	public enum ScanPhase {
		IDLE,
		FS_WALK,
		LFV_TRAVERSE;
	}

	private final ScanPhase scanPhase;
	private final Optional<PlanUid> planUid;
	private final Optional<MD5Value> pathSelectionHash;

	/**
	 * Private so that callers must use the factories; null arguments become empty optionals here,
	 * so the getters never return null.
	 */
	private ActiveScanState(ScanPhase scanPhase, @Nullable PlanUid planUid, @Nullable MD5Value pathSelectionHash) {
		this.scanPhase = scanPhase;
		this.planUid = Optional.ofNullable(planUid);
		this.pathSelectionHash = Optional.ofNullable(pathSelectionHash);
	}

	/**
	 * A file-system walk always has a plan but never a path-selection hash.
	 */
	public static ActiveScanState fsWalk(PlanUid planUid) {
		return new ActiveScanState(ScanPhase.FS_WALK, planUid, null);
	}

	public static ActiveScanState lfvTraverse(PlanUid planUid, MD5Value pathSelectionHash) {
		return new ActiveScanState(ScanPhase.LFV_TRAVERSE, planUid, pathSelectionHash);
	}

	/**
	 * The idle state has neither a plan nor a hash.
	 */
	public static ActiveScanState idle() {
		return new ActiveScanState(ScanPhase.IDLE, null, null);
	}

	public ScanPhase getScanPhase() {
		return scanPhase;
	}

	public Optional<PlanUid> getPlanUid() {
		return planUid;
	}

	public Optional<MD5Value> getPathSelectionHash() {
		return pathSelectionHash;
	}

	@Override
	public String toString() {
		return "ActiveScanState{" +
			"scanPhase=" + scanPhase +
			", planUid=" + planUid +
			", pathSelectionHash=" + pathSelectionHash +
			'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ActiveScanState that = (ActiveScanState) o;
		return scanPhase == that.scanPhase &&
			Objects.equals(planUid, that.planUid) &&
			Objects.equals(pathSelectionHash, that.pathSelectionHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(scanPhase, planUid, pathSelectionHash);
	}

}
