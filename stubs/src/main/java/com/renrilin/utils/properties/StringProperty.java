// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

public class StringProperty extends TypedProperty<String> {

    public static StringProperty create() {
        return new StringProperty();
    }

    @Override
    protected String parse(final String text) {
        return text;
    }
}
