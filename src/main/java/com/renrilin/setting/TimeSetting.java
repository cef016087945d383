package com.renrilin.setting;

import java.util.concurrent.TimeUnit;

/**
 * A duration setting; the stored number is in the setting's target unit.
 */
public class TimeSetting extends SettingDefinition<Long> {

    private final TimeUnit targetTimeUnit;

    public TimeSetting(String name, TimeUnit targetTimeUnit, Long defaultValue) {
        super(name, defaultValue);
        this.targetTimeUnit = targetTimeUnit;
    }

    public TimeUnit getTargetTimeUnit() {
        return targetTimeUnit;
    }

    /**
     * The default converted to the given unit.
     */
    public long getDefaultValue(TimeUnit unit) {
        return unit.convert(getDefaultValue(), targetTimeUnit);
    }

    @Override
    public Long getValue(String value) {
        return Long.parseLong(value.trim());
    }
}
