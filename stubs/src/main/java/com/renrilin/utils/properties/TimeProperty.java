// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** A whole number of the unit given at creation, for example seconds. */
public class TimeProperty extends TypedProperty<Long> {

    private final TimeUnit definedUnit;

    private TimeProperty(final TimeUnit definedUnit) {
        this.definedUnit = definedUnit;
    }

    public static TimeProperty create(final TimeUnit definedUnit) {
        return new TimeProperty(definedUnit);
    }

    public TimeUnit getDefinedUnit() {
        return definedUnit;
    }

    public long getValueAsPrimitive() {
        return getValue();
    }

    public long getValue(final TimeUnit unit) {
        return unit.convert(getValue(), definedUnit);
    }

    public int getValueAsInt(final TimeUnit unit) {
        return Math.toIntExact(getValue(unit));
    }

    public Long getMillis() {
        return getValue(TimeUnit.MILLISECONDS);
    }

    public Duration getDuration() {
        return Duration.of(getValue(), definedUnit.toChronoUnit());
    }

    @Override
    protected Long parse(final String text) {
        return Long.parseLong(text);
    }
}
