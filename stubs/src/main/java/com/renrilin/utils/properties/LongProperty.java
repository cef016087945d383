// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

public class LongProperty extends TypedProperty<Long> {

    public static LongProperty create() {
        return new LongProperty();
    }

    public long getValueAsPrimitive() {
        return getValue();
    }

    @Override
    protected Long parse(final String text) {
        return Long.parseLong(text);
    }
}
