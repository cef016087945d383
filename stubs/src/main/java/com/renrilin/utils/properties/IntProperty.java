// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

public class IntProperty extends TypedProperty<Integer> {

    public static IntProperty create() {
        return new IntProperty();
    }

    public int getValueAsPrimitive() {
        return getValue();
    }

    @Override
    protected Integer parse(final String text) {
        return Integer.parseInt(text);
    }
}
