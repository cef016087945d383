/*
 * Carries the event that a computer connected, as a token message whose tokens are the computer
 * guid followed by a blacklisted flag. The constructor writes both values as tokens, and fromBytes
 * reads them back in the same order, so the token order in both places has to match.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.LangUtils;

import java.util.StringTokenizer;

public class ComputerConnectedMessage extends ComputerTokenMessage implements ITrayMessage, IWebSocketEventMessage,
        IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 5172919974670564647L;

    private boolean blacklisted;

    public ComputerConnectedMessage() {
    }

    public ComputerConnectedMessage(long guid, boolean blacklisted) {
        super(new Object[] { new Long(guid), new Boolean(blacklisted) });
        this.blacklisted = blacklisted;
    }

    public boolean isBlacklisted() {
        return blacklisted;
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
        final String v = t.nextToken();
        if (LangUtils.hasValue(v)) {
            // new Boolean(v) is true only for "true" in any letter case, so "TRUE" gives true and
            // "yes" gives false.
            blacklisted = new Boolean(v);
        }
    }
}
