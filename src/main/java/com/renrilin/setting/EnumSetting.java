package com.renrilin.setting;

/**
 * A setting whose stored text names one constant of an enum, in any case.
 */
public class EnumSetting<E extends Enum<E>> extends SettingDefinition<E> {

    private final Class<E> type;

    public EnumSetting(String name, E defaultValue) {
        super(name, defaultValue);
        this.type = defaultValue.getDeclaringClass();
    }

    @Override
    public E getValue(String value) {
        String v = value.trim();
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(v)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + value);
    }
}
