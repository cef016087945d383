/*
 * Requests an action, one of REMOVE, START or STOP, on the restore identified by restoreId, and is
 * answered with a RestoreJobsResponseMessage. fromObject copies both fields from another instance
 * of this class, and the cast fails with ClassCastException for any other type.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.ui.http.ResponseType;
import com.renrilin.messaging.IPriorityMessage;

@ResponseType(RestoreJobsResponseMessage.class)
public class ControlRestoreMessage extends JsonRequestMessage implements IServiceMessage, IPriorityMessage,
    IHttpMessage {
    private static final long serialVersionUID = 1596079664710852142L;

    public static enum Action {
        REMOVE, START, STOP
    };

    private long restoreId;
    private Action action;

    public ControlRestoreMessage() {
        super();
    }

    public ControlRestoreMessage(long restoreId, Action action) {
        this.restoreId = restoreId;
        this.action = action;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public Action getAction() {
        return action;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void fromObject(Object o) {
        ControlRestoreMessage msg = (ControlRestoreMessage) o;
        this.restoreId = msg.restoreId;
        this.action = msg.action;
    }

    @Override
    public String toString() {
        // The fields are appended directly after super.toString() with no separator between them.
        return super.toString() + "restoreId=" + restoreId + ", action=" + action;
    }
}
