// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.message.Message;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the authority's answers to requests: the request id, and the errors when it failed.
 */
public abstract class CPCResponseMessage extends Message implements IResponseMessage, ICPCSourceMessage {

    private static final long serialVersionUID = 1L;

    private long requestId;
    private transient Object context;
    private final Set<Enum<?>> errors = new LinkedHashSet<>();

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public Object getContext() {
        return context;
    }

    @Override
    public void setContext(Object context) {
        this.context = context;
    }

    public void addError(Enum<?> error) {
        errors.add(error);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public boolean contains(Enum<?> error) {
        return errors.contains(error);
    }

    /**
     * A copy of the errors, which the caller may add to.
     */
    public Set<Enum<?>> errorSet() {
        return new LinkedHashSet<>(errors);
    }

    /**
     * The first error, or null on success.
     */
    public Enum<?> firstError() {
        return errors.isEmpty() ? null : errors.iterator().next();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + requestId + ", errors=" + Collections.unmodifiableSet(errors) + "]";
    }
}
