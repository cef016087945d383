/*
 * Lists the source guids whose private keys are to be restored, answered with a
 * RestorePrivateKeyResponse.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

import java.util.ArrayList;
import java.util.List;

@ResponseType(RestorePrivateKeyResponse.class)
public class RestorePrivateKeyRequest extends JsonRequestMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 9159894966017238038L;

    private List<Long> sourceGuids = new ArrayList<Long>();

    /**
     * Autoboxes the guid and keeps insertion order; duplicates are not filtered.
     */
    public void addSource(long guid) {
        sourceGuids.add(guid);
    }

    public List<Long> getSourceGuids() {
        return sourceGuids;
    }

    @Override
    public void fromObject(Object o) {
        RestorePrivateKeyRequest msg = (RestorePrivateKeyRequest) o;
        // Shares the other message's list by reference.
        sourceGuids = msg.sourceGuids;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
