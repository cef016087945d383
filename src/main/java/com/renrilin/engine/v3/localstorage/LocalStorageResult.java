/*
 * Wraps the outcome of a local storage call as a value, an error code with an optional cause, or
 * nothing; the private constructor leaves the static factories as the only way to build one.
 */
package com.renrilin.engine.v3.localstorage;

import java.util.Optional;

public class LocalStorageResult<T> {
	public static enum LocalStorageErrorCode {
		OFFLINE_STORAGE_IO_ERROR,
		LOST_OFFLINE_STORAGE_IO_ERROR,
		DEVICE_EVENT_IO_ERROR,
		FILE_ACTIVITY_IO_ERROR,
		LOCAL_FILE_VIEW_IO_ERROR,
		IN_FLIGHT_WORK_IO_ERROR,
		BACKUP_SESSION_DATA_IO_ERROR,
		PLAN_DATA_IO_ERROR,
		DESTINATION_DATA_IO_ERROR, 
		ENGINE_STATE_IO_ERROR, 
		DESTINATION_BLOCK_VIEW_IO_ERROR,
	    FILE_CHAIN_IO_ERROR, 
	    SECURE_PATH_SET_IO_ERROR
	}
	private final T result;
	private final LocalStorageErrorCode errorCode;
	private final Optional<Throwable> throwable;
	
	private LocalStorageResult(T result, LocalStorageErrorCode error, Throwable throwable) {
		this.result = result;
		this.errorCode = error;
		// A null cause becomes Optional.empty, so getThrowable never returns null.
		this.throwable = Optional.ofNullable(throwable);
	}
	
	public static <T> LocalStorageResult<T> error(LocalStorageErrorCode error) {
		return new LocalStorageResult<>(null, error, null);
	}
	
	public static <T> LocalStorageResult<T> error(LocalStorageErrorCode error, Throwable throwable) {
		return new LocalStorageResult<>(null, error, throwable);
	}

	public static <T> LocalStorageResult<T> of(T result) {
		return new LocalStorageResult<>(result, null, null);
	}
	
	public static <T> LocalStorageResult<T> empty() {
		return new LocalStorageResult<>(null, null, null);
	}
	
	public boolean isPresent() {
		// False for both error and empty results, so callers check isError to tell the two apart;
		// get returns null in both cases.
		return result instanceof Void || result != null;
	}
	
	public boolean isError() {
		return errorCode != null;
	}
	
	public boolean hasThrowable() {
		return throwable.isPresent();
	}
	
	public LocalStorageErrorCode getErrorCode() {
		return errorCode;
	}
	
	public Optional<Throwable> getThrowable() {
		return throwable;
	}

	public T get() {
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocalStorageResult [result=");
		builder.append(result);
		builder.append(", errorCode=");
		builder.append(errorCode);
		builder.append("]");
		return builder.toString();
	}
}
