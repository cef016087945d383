/*
 * Holds the outcome of a user-home change request, a request id plus an optional error code, and
 * turns it into the protobuf result message.
 */
package com.renrilin.service.userhome;

import com.renrilin.protos.shared.UserHomeMessages;

import java.util.Optional;

public class ChangeUserHomeResult {
    final long requestId;
    final Optional<UserHomeMessages.UserHomeSetErrorCodes> errorCode;

    public ChangeUserHomeResult(long requestId) {
        // A result with no error code; toProtobuf then leaves the error field unset.
        this(requestId, Optional.empty());
    }

    public ChangeUserHomeResult(long requestId, Optional<UserHomeMessages.UserHomeSetErrorCodes> errorCode) {
        this.requestId = requestId;
        this.errorCode = errorCode;
    }

    public UserHomeMessages.UserHomeSetResult toProtobuf() {
        UserHomeMessages.UserHomeSetResult.Builder builder = UserHomeMessages.UserHomeSetResult.newBuilder();
        builder.setRequestId(requestId);
        errorCode.ifPresent(builder::setErrorCode);
        return builder.build();
    }
}
