/*
 * Carries the list of known computers together with a reset flag, as tokens for the tray and as
 * JSON for HTTP and web socket clients. toArray encodes the flag first and then one property
 * string per computer. fromBytes decodes the same layout and skips entries that
 * Computer.fromProperty rejects. toJson leaves out the address, port, key, checksum, backup-code
 * and request id fields.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.Computer;
import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.TokenMessage;
import com.renrilin.utils.LangUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ComputersMessage extends TokenMessage implements IServiceMessage, ITrayMessage, IJsonTrayMessage, IEvent,
        IHttpMessage, IWebSocketEventMessage, IHttpNoAuthLegacyMessage {
    private static final long serialVersionUID = 8955453133666975075L;
    
    @VisibleForTesting
    public static final String BACKUP_CODE_FIELD = "backupCode";
    public static final String ADDRESS_FIELD = "address";
    public static final String PORT_FIELD = "port";
    public static final String TRANSPORT_PUBLIC_KEY_FIELD = "transportPublicKey";
    public static final String TRANSPORT_PUBLIC_KEY_REQUESTABLE_FIELD = "transportPublicKeyRequestable";
    public static final String DATA_KEY_CHECKSUM_FIELD = "dataKeyChecksum";

    private boolean reset;
    /**
     * Final and filled with add or addAll, so decoding appends to the list rather than replacing
     * it. getComputers returns this live list, not a copy.
     */
    private final List<Computer> computers = new ArrayList<Computer>();

    public ComputersMessage() {
    }

    public ComputersMessage(List<Computer> computers, boolean reset) {
        super(toArray(reset, computers));
        this.reset = reset;
        this.computers.addAll(computers);
    }

    public boolean isReset() {
        return reset;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);

        final StringTokenizer t = getTokenizer();
        if (t == null) {
            return;
        }

        // The first token is always the reset flag; every later token is one computer.
        String v = t.nextToken();
        if (LangUtils.hasValue(v)) {
            reset = new Boolean(v);
        }
        while (t.hasMoreTokens()) {
            v = t.nextToken();
            Computer c = Computer.fromProperty(v);
            // A null from fromProperty drops that entry, so the list can be shorter than the token
            // count: with the tokens "true", a and b, where b is rejected, only one computer is
            // kept.
            if (c != null) {
                computers.add(c);
            }
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    public String getName() {
        return ComputersMessage.class.getSimpleName();
    }

    public Object getSource() {
        return this;
    }

    private static Object[] toArray(boolean reset, List<Computer> computers) {
        List<String> list = new ArrayList<String>();
        // Boolean's toString gives "true" or "false", which the Boolean parse in fromBytes reads
        // back.
        list.add(new Boolean(reset).toString());
        for (Computer c : computers) {
            list.add(c.toProperty());
        }
        return list.toArray();
    }

    @Override
    public String toJson() {
        RestJsonBuilder jsonBuilder = new RestJsonBuilder();
        jsonBuilder.excludeFields(TRANSPORT_PUBLIC_KEY_FIELD, TRANSPORT_PUBLIC_KEY_REQUESTABLE_FIELD,
                DATA_KEY_CHECKSUM_FIELD, BACKUP_CODE_FIELD, ADDRESS_FIELD, PORT_FIELD, "requestId", "value");
        // Properties named "PA" are also left out of the JSON, on top of the excluded fields.
        jsonBuilder.excludeProperties("PA");
        return jsonBuilder.create().toJson(this);
    }
}
