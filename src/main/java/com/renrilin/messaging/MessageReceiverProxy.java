package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.security.MessageSources;
import com.renrilin.messaging.security.PeerEntity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each message to the target's receiveMessage overload for its exact type: receiveMessage(&lt;type&gt;) for
 * a legacy message, receiveMessage(ProtoWrapper, &lt;proto type&gt;) for a protobuf one. When no overload takes
 * the type itself, the one taking its nearest supertype is used; a protobuf message without a two-parameter
 * overload goes to a receiveMessage(&lt;wrapper type&gt;) one, such as receiveMessage(IMessage). A method annotated with {@link MessageSources}
 * only gets messages from the kinds of peer it names.
 */
public class MessageReceiverProxy implements IMessageReceiver {

    private static final Logger log = LoggerFactory.getLogger(MessageReceiverProxy.class);

    private final Object target;
    private final Map<Class<?>, Optional<Method>> methods = new ConcurrentHashMap<>();

    public MessageReceiverProxy(Object target) {
        this.target = target;
    }

    @Override
    public void receiveMessage(IMessage message) {
        boolean proto = message instanceof ProtoWrapper;
        Class<?> type = proto ? ((ProtoWrapper) message).getMessage().getClass() : message.getClass();
        Method method = methods.computeIfAbsent(type, t -> findMethod(t, proto ? 2 : 1)
                .or(() -> proto ? findMethod(message.getClass(), 1) : Optional.empty())).orElse(null);
        if (method == null) {
            log.debug("No receiveMessage({}) on {}", type.getSimpleName(), target.getClass().getName());
            return;
        }
        if (!isAcceptedSource(method, message)) {
            log.warn("Dropping {} from {}: not an accepted source", type.getSimpleName(), message.getSession());
            return;
        }
        try {
            if (method.getParameterCount() == 2) {
                invokeProtoMessage(method, target, message);
            } else {
                invokeLegacyMessage(method, target, message);
            }
        } catch (InvocationTargetException e) {
            log.warn("Problem handling {} in {}", type.getSimpleName(), target.getClass().getName(), e.getCause());
        } catch (IllegalAccessException e) {
            log.warn("Unable to call {}", method, e);
        }
    }

    protected void invokeProtoMessage(Method method, Object target, IMessage message)
            throws InvocationTargetException, IllegalAccessException {
        method.invoke(target, message, ((ProtoWrapper) message).getMessage());
    }

    protected void invokeLegacyMessage(Method method, Object target, IMessage message)
            throws InvocationTargetException, IllegalAccessException {
        method.invoke(target, message);
    }

    private Optional<Method> findMethod(Class<?> type, int paramCount) {
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] params = m.getParameterTypes();
                if (m.getName().equals("receiveMessage") && !m.isSynthetic() && params.length == paramCount
                        && params[paramCount - 1].isAssignableFrom(type)
                        && (paramCount == 1 || params[0].isAssignableFrom(ProtoWrapper.class) || ProtoWrapper.class.isAssignableFrom(params[0]))) {
                    candidates.add(m);
                }
            }
        }
        // The candidate whose message parameter is a subtype of all the others' is the most specific.
        Method best = null;
        for (Method m : candidates) {
            Class<?> p = m.getParameterTypes()[paramCount - 1];
            if (best == null || best.getParameterTypes()[paramCount - 1].isAssignableFrom(p) && p != best.getParameterTypes()[paramCount - 1]) {
                best = m;
            }
        }
        if (best != null) {
            best.setAccessible(true);
        }
        return Optional.ofNullable(best);
    }

    private static boolean isAcceptedSource(Method method, IMessage message) {
        MessageSources sources = method.getAnnotation(MessageSources.class);
        if (sources == null) {
            return true;
        }
        ISession session = message.getSession();
        PeerEntity identity = session != null ? session.getRemoteIdentity() : null;
        return identity != null && Arrays.asList(sources.value()).contains(identity);
    }
}
