/*
 * Field-less request for the list of restore jobs, answered with a RestoreJobsResponseMessage.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;

@ResponseType(RestoreJobsResponseMessage.class)
public class RestoreJobsRequestMessage extends JsonEmptyMessage implements IServiceMessage, IHttpMessage {
    private static final long serialVersionUID = 8406237310281063578L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
