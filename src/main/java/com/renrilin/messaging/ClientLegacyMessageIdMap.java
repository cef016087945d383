package com.renrilin.messaging;

import com.renrilin.messaging.message.Message;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The legacy message types the client exchanges with peers, named by Java class name: the
 * {@link Message} classes of the legacy message packages.
 */
public final class ClientLegacyMessageIdMap {

    private static final Set<String> PACKAGES = ConcurrentHashMap.newKeySet();

    private ClientLegacyMessageIdMap() {
    }

    public static void init() {
        PACKAGES.addAll(Set.of("com.ixlatra.common.cpc.message", "com.ixlatra.common.cps.message",
                "com.ixlatra.common.peer.message", "com.ixlatra.common.filetransfer", "com.renrilin.peer.message",
                "com.renrilin.backup.message", "com.ixlatra.service.command"));
    }

    /**
     * A new, empty instance of the named message class, or null when the name is not a message of the map.
     */
    public static Message newMessage(String className) {
        int dot = className.lastIndexOf('.');
        if (dot < 0 || !PACKAGES.contains(className.substring(0, dot))) {
            return null;
        }
        try {
            Class<?> type = Class.forName(className);
            if (!Message.class.isAssignableFrom(type)) {
                return null;
            }
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (Message) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
