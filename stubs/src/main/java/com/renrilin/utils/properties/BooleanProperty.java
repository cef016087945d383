// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

public class BooleanProperty extends TypedProperty<Boolean> {

    public static BooleanProperty create() {
        return new BooleanProperty();
    }

    public boolean getValueAsPrimitive() {
        return getValue();
    }

    @Override
    protected Boolean parse(final String text) {
        return Boolean.parseBoolean(text);
    }
}
