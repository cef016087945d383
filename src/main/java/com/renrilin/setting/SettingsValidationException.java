package com.renrilin.setting;

/**
 * A stored setting value that can't be read as its setting's type.
 */
public class SettingsValidationException extends RuntimeException {

    private static final long serialVersionUID = -3860405624409120385L;

    public SettingsValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
