package com.renrilin.messaging.message;

import com.renrilin.utils.Utf8;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A message whose payload is a list of values written as text tokens. Subclasses read them back in order from
 * {@link #getTokenizer()} after calling super.fromBytes.
 */
public abstract class TokenMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * Unit separator: it does not occur in the values carried.
     */
    private static final String DELIMITER = "\u001F";

    private String value;

    public TokenMessage() {
    }

    public TokenMessage(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(DELIMITER);
            }
            sb.append(values[i]);
        }
        this.value = sb.toString();
    }

    /**
     * A tokenizer over the values, empty ones included, or null when the message carries none.
     */
    protected StringTokenizer getTokenizer() {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return new StringTokenizer(value, DELIMITER) {
            private final String[] tokens = value.split(DELIMITER, -1);
            private int next;

            @Override
            public boolean hasMoreTokens() {
                return next < tokens.length;
            }

            @Override
            public String nextToken() {
                if (next == tokens.length) {
                    throw new NoSuchElementException();
                }
                return tokens[next++];
            }
        };
    }

    protected long getLong(StringTokenizer tokens) {
        return Long.parseLong(tokens.nextToken());
    }

    protected int getInt(StringTokenizer tokens) {
        return Integer.parseInt(tokens.nextToken());
    }

    protected boolean getBoolean(StringTokenizer tokens) {
        return Boolean.parseBoolean(tokens.nextToken());
    }

    @Override
    public byte[] toBytes() {
        return value != null ? Utf8.getBytes(value) : new byte[0];
    }

    @Override
    public void fromBytes(byte[] bytes) {
        this.value = Utf8.newString(bytes);
    }

    @Override
    public String toString() {
        return super.toString() + value;
    }
}
