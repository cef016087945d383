// Stand-in for the vendor's shared protocol library, written from its callers: names the protobuf message types of the peer protocol.
package com.lorbetec.proto.api;

import com.renrilin.protos.shared.RestoreMessages;
import com.renrilin.protos.shared.UserHomeMessages;
import com.renrilin.protos.shared.authority.LicensedFeatureMessages;
import com.renrilin.protos.shared.authority.PlanAdministrationMessages;
import com.renrilin.protos.shared.authority.SettingsMessages;
import com.renrilin.protos.shared.authority.SettingsNotificationMessages;
import com.renrilin.protos.shared.authority.StorageMessages;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.protos.shared.v3.ArchiveSearchMessages;
import com.renrilin.protos.shared.v3.BackupConnectMessages;
import com.renrilin.protos.shared.v3.BackupMessages;
import com.renrilin.protos.shared.v3.BackupReadyMessages;
import com.renrilin.protos.shared.v3.ValidationMessages;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The protobuf messages that may be sent between peers, by full proto name: every message type of the protocol's
 * message files. Frames name their protobuf payload this way.
 */
public final class SharedMessageIdMap {

    private static final Class<?>[] MESSAGE_FILES = {
            HandshakeMessage.class, SettingsMessages.class, SettingsNotificationMessages.class,
            LicensedFeatureMessages.class, PlanAdministrationMessages.class, StorageMessages.class,
            LoginConfigurationMessages.class, SystemMigrationMessages.class, RestoreMessages.class,
            UserHomeMessages.class, BackupConnectMessages.class, BackupMessages.class, BackupReadyMessages.class,
            ArchiveSearchMessages.class, ValidationMessages.class, com.renrilin.protos.shared.v3.RestoreMessages.class};

    private static final Map<String, Message> PROTOTYPES = new ConcurrentHashMap<>();

    private SharedMessageIdMap() {
    }

    public static void init() {
        for (Class<?> file : MESSAGE_FILES) {
            register(file);
        }
    }

    private static void register(Class<?> outer) {
        for (Class<?> type : outer.getDeclaredClasses()) {
            if (Message.class.isAssignableFrom(type)) {
                try {
                    Message prototype = (Message) type.getMethod("getDefaultInstance").invoke(null);
                    PROTOTYPES.put(prototype.getDescriptorForType().getFullName(), prototype);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Not a generated message: " + type, e);
                }
                register(type);
            }
        }
    }

    /**
     * The message of the named type parsed from its bytes, or null when the type is not in the map.
     */
    public static Message parse(String fullName, byte[] bytes) {
        Message prototype = PROTOTYPES.get(fullName);
        if (prototype == null) {
            return null;
        }
        try {
            return prototype.getParserForType().parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Malformed " + fullName, e);
        }
    }
}
