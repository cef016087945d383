/*
 * Base for token messages about a single computer, with the computer's guid as the first token.
 * Subclasses pass their own token arrays with the guid first. Their fromBytes calls this one first
 * to parse the guid, then reads the tokens after it. The JSON output leaves out the raw value
 * field.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.service.util.RestJsonBuilder;
import com.renrilin.event.IEvent;
import com.renrilin.messaging.IJsonMessage;
import com.renrilin.messaging.message.TokenMessage;

import java.util.StringTokenizer;

public abstract class ComputerTokenMessage extends TokenMessage implements IServiceMessage, IEvent, IJsonMessage {
    private static final long serialVersionUID = -7000997651981402044L;

    /**
     * -1 marks a message built without a guid, or one whose values did not start with a Long.
     */
    private long guid = -1;

    public ComputerTokenMessage() {
    }

    public ComputerTokenMessage(long guid) {
        super(new Object[] { new Long(guid) });
        this.guid = guid;
    }

    public ComputerTokenMessage(Object[] values) {
        super(values);
        // Only a Long at index 0 sets guid; an empty array or another type there leaves it at -1.
        if (values.length > 0 && values[0] instanceof Long) {
            guid = (Long) values[0];
        }
    }

    public Object getSource() {
        return this;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public long getGuid() {
        return guid;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        final StringTokenizer t = getTokenizer();
        if (t == null) {
            return;
        }

        final String strId = t.nextToken();
        if (strId != null) {
            // A non-numeric first token throws NumberFormatException from the Long constructor.
            guid = new Long(strId);
        }
    }

    @Override
    public String toJson() {
        return new RestJsonBuilder().excludeFields("value").create().toJson(this);
    }
}
