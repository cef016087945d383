/*
 * Carries the outcome of a pause or resume request as either a value or an error kind with a
 * message, built through static factories. success fills only the value, while every failure
 * factory goes through failure, which leaves the value null and sets both error fields. Getters
 * wrap each field in Optional, so callers test getError rather than comparing to null.
 */
package com.renrilin.service.backup.pause;

import com.renrilin.keys.BackupSetId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class PauseBackupResult<T> {

	public enum PauseBackupError {
		MALFORMED_MESSAGE,
		INVALID_BACKUP_SET,
		INVALID_PLAN,
		INVALID_DESTINATION,
		INVALID_DURATION
	}


	/**
	 * Only the protected four-argument constructor can set this; every static factory passes null,
	 * so getId is empty for their results.
	 */
	private final Long id;
	private final T value;
	private final PauseBackupError error;
	private final String errorMessage;

	protected PauseBackupResult(final Long id, T value, PauseBackupError error, String errorMessage) {
		this.id = id;
		this.value = value;
		this.error = error;
		this.errorMessage = errorMessage;
	}

	/**
	 * Used by the factories; delegates with a null id.
	 */
	protected PauseBackupResult(final T value,final PauseBackupError error,String errorMessage) {
		this(null, value, error, errorMessage);
	}

	public static <T> PauseBackupResult<T> success(T value) {
		// A null value is accepted, leaving both getValue and getError empty.
		return new PauseBackupResult<>(value, null, null);
	}

	private static <T> PauseBackupResult<T> failure(PauseBackupError error, String errorMessage) {
		return new PauseBackupResult<>(null, error, errorMessage);
	}

	public static <T> PauseBackupResult<T> malformedRequestFailure(String errorMessage) {
		return failure(PauseBackupError.MALFORMED_MESSAGE, errorMessage);
	}

	public static <T> PauseBackupResult<T> invalidBackupSetFailure(BackupSetId backupSetId) {
		// Wraps the single id in a one-element set so the message matches the multi-set form, e.g.
		// "Invalid BackupSetId(s) [id]".
		return invalidBackupSetsFailure(Collections.singleton(backupSetId));
	}

	public static <T> PauseBackupResult<T> invalidBackupSetsFailure(Set<BackupSetId> backupSetIds) {
		return failure(PauseBackupError.INVALID_BACKUP_SET, "Invalid BackupSetId(s) " + backupSetIds);
	}

	public static <T> PauseBackupResult<T> invalidPlanFailure(PlanUid planUid) {
		return failure(PauseBackupError.INVALID_PLAN, "Invalid planUid " + planUid);
	}

	public static <T> PauseBackupResult<T> invalidDestinationFailure(DestinationGuid destinationGuid) {
		return failure(PauseBackupError.INVALID_DESTINATION, "Invalid destinationGuid " + destinationGuid);
	}

	public static <T> PauseBackupResult<T> invalidDurationFailure(Long duration) {
		return failure(PauseBackupError.INVALID_DURATION, "Invalid duration. Must be greater than zero, " + duration);
	}

	public Optional<Long> getId() {
		return Optional.ofNullable(id);
	}

	public Optional<T> getValue() {
		return Optional.ofNullable(value);
	}

	public Optional<PauseBackupError> getError() {
		return Optional.ofNullable(error);
	}

	public Optional<String> getErrorMessage() {
		return Optional.ofNullable(errorMessage);
	}

	@Override
	public String toString() {
		return "PauseBackupResult{" +
			"id=" + id +
			", value=" + value +
			", error=" + error +
			", errorMessage='" + errorMessage + '\'' +
			'}';
	}
}
