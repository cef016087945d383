package com.ixlatra.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;

/**
 * The error ids the service reports, grouped by area, and the error value that carries one id
 * with its message parameters.
 */
public final class CPErrors {

    private CPErrors() {
    }

    public enum Global {
        SYSTEM, CPC_UNAVAILABLE, UPGRADING, TIMED_OUT, PERMISSION_DENIED, NOT_AUTHORIZED, BLANK_NAME,
        INVALID_MANIFEST_PATH, DRIVE_PATH_ALREADY_USED
    }

    public enum Login {
        FAILED, INVALID_PASSWORD, INCORRECT_LOGIN_PASSWORD, INCORRECT_ANSWER, TOO_MANY_ATTEMPTS, REATTEMPT_LOGIN,
        TOO_BUSY, BLOCKED_REGISTRATION, CLIENTS_BLOCKED, DUPLICATE_GUID, SLAVE_CLUSTER, CPC_VERSION_NEW,
        CPC_VERSION_OLD, USERNAME_IS_AN_EMAIL, DEFERRED_PASSWORD_REQUIRES_EXISTING_USER,
        AUTO_REGISTER_REQUIRES_REMOTE_DIRECTORY
    }

    public enum Reauthorize {
        DEAUTHORIZED, BLOCKED, INVALID_MODEL, REASSIGN_IDENTITY
    }

    public enum Command {
        USAGE, UNKNOWN, BLOCKED_PROPERTY
    }

    public enum Config {
        INVALID_CONFIG, CONFLICTING_CONFIG
    }

    public enum Import {
        INVALID_ARCHIVE, FOLDER_DENIED, ACCOUNT_DENIED, FRIEND_DENIED
    }

    public enum Restore {
        NO_SPACE, READ_ONLY, PATH_DOESNT_EXIST
    }

    public enum Migration {
        IMPORT_FAILED, IMPORT_IN_PROGRESS, RESTORE_FAILED, RESTORE_IN_PROGRESS, RESTORE_CANCELED, INVALID_USERNAME,
        USER_PROFILE_SELECTION_FAILED, NO_USER_PROFILES_FOUND, NO_ONLINE_DESTINATIONS, NOT_USING_ANY_DESTINATIONS
    }

    public enum PrivatePasswordValidation {
        NO_DATA_KEY_FOUND, INVALID_PASSWORD, INVALID_KEY_TYPE, INVALID_DEVICE_GUID
    }

    public enum CustomDataKeyValidation {
        INVALID_DATA_KEY, INVALID_KEY_TYPE, NO_DATA_KEY_CHECKSUM_FOUND
    }

    public enum PreferencesPanel {
        SECURITY_INVALID_CUSTOM_KEY
    }

    /**
     * One reported error: its id and the parameters of its message. Equal when the ids are equal.
     */
    public static class Error implements Serializable {

        private static final long serialVersionUID = 1L;

        @JsonAdapter(IdName.class)
        private final Enum<?> id;
        private final String[] params;

        public Error(Enum<?> id, String... params) {
            this.id = id;
            this.params = params == null ? new String[0] : params;
        }

        public Enum<?> getId() {
            return id;
        }


        /**
         * The first reauthorize error among the ids, or null.
         */
        public static Reauthorize getReauthorizeError(Collection<? extends Enum<?>> errors) {
            for (Enum<?> e : errors) {
                if (e instanceof Reauthorize) {
                    return (Reauthorize) e;
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Error && ((Error) o).id == id;
        }

        @Override
        public int hashCode() {
            return id == null ? 0 : id.hashCode();
        }

        @Override
        public String toString() {
            return params.length == 0 ? String.valueOf(id) : id + Arrays.toString(params);
        }

        /**
         * Writes the id as its name, whatever Gson writes the error.
         */
        private static final class IdName implements JsonSerializer<Enum<?>> {
            @Override
            public JsonElement serialize(Enum<?> src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonPrimitive(src.name());
            }
        }
    }
}
