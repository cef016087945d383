// Stand-in for the vendor's typed-properties library, written from its callers: values of JVM system properties with annotated defaults.
package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.renrilin.utils.SystemProperties;

/**
 * A typed property held in a static field annotated with {@link Property}. Its value is the JVM
 * system property of that name, else the default ({@link PropertyDefault} on dev and test installs).
 * The field is found on first use in the class that created the property.
 */
public abstract class TypedProperty<T> {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private final Class<?> container;
    private Property property;
    private PropertyDefault propertyDefault;
    private boolean read;
    private T restartValue;

    protected TypedProperty() {
        this.container = WALKER.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                .filter(c -> !TypedProperty.class.isAssignableFrom(c))
                .findFirst()
                .orElseThrow());
    }

    protected abstract T parse(String text);

    public String getPropertyName() {
        return annotation().name();
    }

    public synchronized T getValue() {
        final Property p = annotation();
        if (p.requiresRestart() && read) {
            return restartValue;
        }
        String text = System.getProperty(p.name());
        if (text == null) {
            if (p.defaultToNull()) {
                return remember(p, null);
            }
            text = propertyDefault != null && SystemProperties.isDevEnv() ? propertyDefault.defaultValue() : p.defaultValue();
        }
        return remember(p, parse(text.trim()));
    }

    private T remember(final Property p, final T value) {
        if (p.requiresRestart()) {
            read = true;
            restartValue = value;
        }
        return value;
    }

    private synchronized Property annotation() {
        if (property == null) {
            for (Field f : container.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && TypedProperty.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        if (f.get(null) == this) {
                            property = f.getAnnotation(Property.class);
                            propertyDefault = f.getAnnotation(PropertyDefault.class);
                            break;
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            if (property == null) {
                throw new IllegalStateException("No @Property field holds this property in " + container.getName());
            }
        }
        return property;
    }

    @Override
    public String toString() {
        return getPropertyName() + "=" + getValue();
    }
}
