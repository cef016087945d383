// Stand-in for the vendor's installation manifest library, written from its callers.
package com.renrilin.manifest;

/** The outcome of a validation step: a success with its payload, or a failure with its reason. */
public abstract class ValidationResult<T> {

    /** A success and what it found. */
    public static final class Success<T> extends ValidationResult<T> {
        private final T payload;

        private Success(T payload) {
            this.payload = payload;
        }

        public T getPayload() {
            return payload;
        }

        @Override
        public String toString() {
            return "Success[" + payload + "]";
        }
    }

    /** A failure: at which stage, why, and what was thrown, if anything. */
    public static final class Failure<T> extends ValidationResult<T> {

        /** Where the validation failed. */
        public enum Stage {
            MANIFEST,
            JARS,
            UNKNOWN
        }

        private final Stage stage;
        private final String reason;
        private final Throwable cause;

        private Failure(Stage stage, String reason, Throwable cause) {
            this.stage = stage;
            this.reason = reason;
            this.cause = cause;
        }

        public String getReason() {
            return reason;
        }

        @Override
        public String toString() {
            return "Failure[" + stage + ": " + reason + (cause == null ? "" : ", " + cause) + "]";
        }
    }

    private ValidationResult() {
    }

    public static <T> ValidationResult<T> success() {
        return new Success<>(null);
    }

    public static <T> ValidationResult<T> success(T payload) {
        return new Success<>(payload);
    }

    public static <T> ValidationResult<T> failure(Failure<?> failure) {
        return new Failure<>(failure.stage, failure.reason, failure.cause);
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String reason) {
        return new Failure<>(stage, reason, null);
    }

    public static <T> ValidationResult<T> failure(Failure.Stage stage, String reason, Throwable cause) {
        return new Failure<>(stage, reason, cause);
    }

    public boolean isSuccess() {
        return this instanceof Success;
    }

    public boolean isFailure() {
        return this instanceof Failure;
    }

    public Success<T> asSuccess() {
        return (Success<T>) this;
    }

    public Failure<T> asFailure() {
        return (Failure<T>) this;
    }
}
