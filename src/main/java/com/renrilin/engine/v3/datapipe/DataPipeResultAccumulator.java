/*
 * Classifies a pipe outcome as success, retryable application error or file error. It also
 * remembers whether any update ever reported an application error; once set, that flag never
 * resets.
 */
package com.renrilin.engine.v3.datapipe;

public class DataPipeResultAccumulator {

    public enum DataPipeResult {
        SUCCESS, APPLICATION_ERROR, FILE_ERROR;

        public boolean isSuccess() {
            return equals(SUCCESS);
        }

        public boolean shouldRetry() {
            return equals(APPLICATION_ERROR);
        }
    }

    private boolean applicationError;

    public void updateResult(DataPipeResult result) {
        if (result == DataPipeResult.APPLICATION_ERROR) {
            applicationError = true;
        }
    }

    public boolean isApplicationError() {
        return applicationError;
    }

}
