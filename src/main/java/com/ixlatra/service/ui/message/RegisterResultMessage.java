/*
 * Carries a registration result as an integer code held by IntegerMessage, using the constants in
 * Result.
 */
package com.ixlatra.service.ui.message;

public class RegisterResultMessage extends IntegerMessage implements IServiceMessage {
    private static final long serialVersionUID = -4450451352412718011L;

    /**
     * Codes 0 to 3, with 0 meaning success.
     */
    public interface Result {
        public static final int SUCCESS = 0;
        public static final int SYSTEM_ERROR = 1;
        public static final int INVALID_USERNAME = 2;
        public static final int INVALID_PASSWORD = 3;
    }

    public RegisterResultMessage() {
    }

    public RegisterResultMessage(int resultCode) {
        super(resultCode);
    }

    /**
     * Reads the value stored by the int constructor; with the no-arg constructor it is whatever
     * IntegerMessage defaults to.
     */
    public int getResultCode() {
        return getValue();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
