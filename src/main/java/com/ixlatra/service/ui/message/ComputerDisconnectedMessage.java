/*
 * Carries the event that a computer disconnected, encoded as three tokens: the guid, the
 * DisconnectedCode constant name and the next retry time. fromBytes reads the tokens in the order
 * the constructor writes them. The fields keep their defaults, NONE and 0, when a token is empty
 * or the tokenizer is absent.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.IComputer;
import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerDisconnectedMessage extends ComputerTokenMessage implements ITrayMessage, IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 3136720735305418175L;

    private IComputer.DisconnectedCode disconnectedCode = IComputer.DisconnectedCode.NONE;
    private long nextRetryTime = 0;

    public ComputerDisconnectedMessage() {
    }

    public ComputerDisconnectedMessage(long uid, IComputer.DisconnectedCode disconnectedCode, long nextRetryTime) {
        // The code is sent by its enum name, so decoding depends on the constant names staying the
        // same on both ends.
        super(new Object[] { new Long(uid), disconnectedCode.name(), new Long(nextRetryTime) });
        this.disconnectedCode = disconnectedCode;
        this.nextRetryTime = nextRetryTime;
    }

    public IComputer.DisconnectedCode getDisconnectedCode() {
        return disconnectedCode;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer t = getTokenizer();
        if (t == null) {
            return;
        }

        t.nextToken(); // REQUIRED - guid
        String v = t.nextToken();
        if (LangUtils.hasValue(v)) {
            // Enum.valueOf needs the exact constant name; an unknown name throws
            // IllegalArgumentException.
            disconnectedCode = IComputer.DisconnectedCode.valueOf(v);
        }

        v = t.nextToken();
        if (LangUtils.hasValue(v)) {
            // A non-numeric token throws NumberFormatException from Long.parseLong.
            nextRetryTime = Long.parseLong(v);
        }
    }
}
