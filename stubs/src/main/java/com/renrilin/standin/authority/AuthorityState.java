// Authority server stand-in: what it has issued and been given, kept in a file between runs.
package com.renrilin.standin.authority;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's data keys, the plan's key and storage version, and per device the login key it was issued and the
 * config it stored. Callers hold the state's lock while they read or change it.
 */
final class AuthorityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, Device> devices = new HashMap<>();
    IArchiveKey dataKey;
    IEncryptedArchiveKey secureDataKey;
    IEncryptedArchiveKey secureDataKeyQA;
    /** The user chose a custom key: the stand-in holds none of the user's data keys. */
    boolean customKey;
    IArchiveKey planKey;
    long archiveVersion = 1;
    int locationId = 1;
    int locationVersion = 1;
    /** The computers of the social network by guid: each device's as it last logged in, the names the devices gave, their child computers. */
    Map<Long, Computer> computers = new HashMap<>();
    /** The usages of one computer by another that the devices established (EstablishNetwork). */
    List<TargetComputerUsage> usages = new ArrayList<>();
    private transient Path file;

    static final class Device implements Serializable {

        private static final long serialVersionUID = 1L;

        IArchiveKey loginKey;
        long authDate;
        String configXml;
        Long configDate;
        /** The guid the device asked to move to when it was deauthorized, handed to it at its next login. */
        Long newGuid;
    }

    /**
     * The state saved in the file, or a new one when there is no file yet.
     */
    static AuthorityState load(Path file) throws IOException, ClassNotFoundException {
        AuthorityState state;
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file); ObjectInputStream objects = new ObjectInputStream(in)) {
                state = (AuthorityState) objects.readObject();
            }
        } else {
            state = new AuthorityState();
        }
        state.file = file;
        return state;
    }

    Device device(long guid) {
        return devices.computeIfAbsent(guid, g -> new Device());
    }

    void save() {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(tmp); ObjectOutputStream objects = new ObjectOutputStream(out)) {
                objects.writeObject(this);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to save " + file, e);
        }
    }
}
