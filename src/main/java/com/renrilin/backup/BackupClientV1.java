// Plain stand-in for the version 1 archive engine's client, which is not part of this program: no instance exists.
package com.renrilin.backup;

import com.renrilin.backup.save.BackupClientStats;

import java.util.concurrent.CompletableFuture;

/**
 * A client of the version 1 archive format. That engine is not part of this program, so no
 * instance exists; {@link BackupClientV1Factory} reports it as not available.
 */
public abstract class BackupClientV1 implements IBackupClient {

    /** The outcome of a periodic check of a V1 target. */
    public static class PeriodicCheckResponse {

        /** How the check ended. */
        public enum ResponseType {
            RESPONDED,
            WAIT_TIMEOUT
        }

        private final BackupNotReadyCode code;
        private final ResponseType responseType;

        public PeriodicCheckResponse(BackupNotReadyCode code, ResponseType responseType) {
            this.code = code;
            this.responseType = responseType;
        }

        public BackupNotReadyCode getCode() {
            return code;
        }

        public ResponseType getResponseType() {
            return responseType;
        }
    }

    public abstract boolean isValidating();

    public abstract long getValidateTime();

    public abstract boolean isReplacing();

    public abstract void stop(BackupStopCode stopCode);

    public abstract CompletableFuture<PeriodicCheckResponse> performPeriodicCheckWithFuture();

    @Override
    public abstract BackupClientStats initArchiveStats();
}
