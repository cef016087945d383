package com.renrilin.setting;

/**
 * A typed setting: its key name, the value used when none is set, and how a stored text value
 * reads as that type.
 */
public abstract class SettingDefinition<T> {

    private final String name;
    private final T defaultValue;

    protected SettingDefinition(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Reads a stored value. A value that is not of this setting's form throws
     * IllegalArgumentException.
     */
    public abstract T getValue(String value);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", default=" + defaultValue + "]";
    }
}
