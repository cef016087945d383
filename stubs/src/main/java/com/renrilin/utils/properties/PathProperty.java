// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

import java.nio.file.Path;
import java.nio.file.Paths;

public class PathProperty extends TypedProperty<Path> {

    public static PathProperty create() {
        return new PathProperty();
    }

    @Override
    protected Path parse(final String text) {
        return Paths.get(text);
    }
}
