/*
 * Contract for service replies: a success flag, error recording by code with details or by a
 * prepared error, and a check for a given code.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.renrilin.messaging.IMessage;

public interface IServiceResponseMessage extends IMessage {

    public boolean isSuccess();

    public IServiceResponseMessage addError(Enum<?> errorCode, String... details);

    public IServiceResponseMessage addError(CPErrors.Error error);

    public boolean isError(Enum<?> errorCode);
}
