// Stand-in for the vendor's event library, written from its callers: hands events to a target's handleEvent overloads.
package com.renrilin.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each event to the target's public or non-public method handleEvent(X) (or handle&lt;X's simple name&gt;(X)) whose parameter type X
 * is the closest type of the event (X other than IEvent itself); an event the target has no method
 * for is dropped. A failure in
 * the method is thrown on to the caller.
 */
public class Listener implements IListener {

    private static final Map<Class<?>, Map<Class<?>, Optional<Method>>> METHODS = new ConcurrentHashMap<>();

    private final Object target;

    public Listener(final Object target) {
        this.target = target;
    }

    @Override
    public void handleEvent(final IEvent event) {
        final Optional<Method> method = METHODS.computeIfAbsent(target.getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(event.getClass(), this::find);
        if (method.isEmpty()) {
            return;
        }
        try {
            method.get().invoke(target, event);
        } catch (InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Optional<Method> find(final Class<?> eventClass) {
        Method best = null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // A target that is itself an IListener forwards handleEvent(IEvent) here, so that one is not a candidate.
                // handleEvent(X), or handle<simple name of X>(X) as in handleFileScanEvent(FileScanEvent).
                if (m.getParameterCount() == 1 && (m.getName().equals("handleEvent")
                        || m.getName().equals("handle" + m.getParameterTypes()[0].getSimpleName())) && !m.isBridge()
                        && m.getParameterTypes()[0] != IEvent.class
                        && m.getParameterTypes()[0].isAssignableFrom(eventClass)
                        && (best == null || best.getParameterTypes()[0].isAssignableFrom(m.getParameterTypes()[0])
                            && best.getParameterTypes()[0] != m.getParameterTypes()[0])) {
                    best = m;
                }
            }
        }
        if (best != null) {
            best.setAccessible(true);
        }
        return Optional.ofNullable(best);
    }

    @Override
    public String toString() {
        return "Listener[" + target.getClass().getSimpleName() + "]";
    }
}
