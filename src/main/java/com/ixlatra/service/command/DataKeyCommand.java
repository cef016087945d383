/*
 * Handles the CLI data key command: the first argument picks create or show in any letter case,
 * and the remaining arguments are passed on as a list. Every path uses the V1 archive key factory
 * and reports a key as its hash in parentheses, two spaces, then its serialized form. execute
 * stores the result in a field that create, show and the passphrase helper write to, so it must
 * run before them; the helpers take no result parameter.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyEncryptionType;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyEncryptor;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.archive.key.IArchiveKeySerializer;
import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.archive.key.IEncryptedArchiveKeySerializer;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.XSSFilter;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataKeyCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(DataKeyCommand.class);

    public interface SubCommand {
        String CREATE = "create";
        String SHOW = "show";
    }

    /**
     * Set on each execute call and written by the helpers; it holds the last result handled.
     */
    private CommandResult result;
    private final ICode42CryptoFallback cryptoFallback;
    protected FileUtilityService fileUtilityService;

    @Inject
    public DataKeyCommand(FileUtilityService fileUtilityService, ICode42CryptoFallback cryptoFallback) {
        this.fileUtilityService = fileUtilityService;
        this.cryptoFallback = cryptoFallback;
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        this.result = result;

        // No arguments, or an unknown subcommand, gives a usage error.
        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        final String cmd = args[0];
        // For {"create", "pw"} the params are ["pw"]; a single argument gives an empty list.
        final List<String> params = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : new ArrayList<String>();

        if (SubCommand.CREATE.equalsIgnoreCase(cmd)) {
            create(params);
        } else if (SubCommand.SHOW.equalsIgnoreCase(cmd)) {
            show(params);
        } else {
            result.setUsageError();
        }
    }

    /**
     * One parameter is taken as a plain encoded key and re-serialized with its hash; two or more
     * are an encrypted key and its password, and any further parameters are ignored.
     */
    private void show(List<String> params) {
        if (params.isEmpty()) {
            result.setUsageError();
        } else if (params.size() == 1) {
            String dataKeyEncoded = params.get(0);
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();

            IArchiveKey dataKey = serializer.deserialize(dataKeyEncoded);
            result.setResult("(" + dataKey.getHash().toString() + ")  " + serializer.serialize(dataKey));
        } else {
            String secureDataKeyEncoded = params.get(0);
            String password = params.get(1);
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IEncryptedArchiveKeySerializer encryptedSerializer = factory.createEncryptedArchiveKeySerializer();

            IEncryptedArchiveKey secureDataKey = encryptedSerializer.deserialize(ArchiveKeyEncryptionType.PASSWORD_BASED, secureDataKeyEncoded);
            IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, password);

            // A null key from getArchiveKey is reported as an invalid password rather than as an
            // exception.
            IArchiveKey dataKey = secureDataKey.getArchiveKey(encryptor);
            if (dataKey != null) {
                IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
                result.setResult("(" + dataKey.getHash().toString() + ")  " + serializer.serialize(dataKey));
            } else {
                result.setError(CPErrors.Login.INVALID_PASSWORD);
            }
        }
    }

    /**
     * No parameters makes a new key without metadata; one is a passphrase; two are either the word
     * legacy plus a file name, or an encoded key plus a password to encrypt it with.
     */
    private void create(List<String> params) {
        if (params.isEmpty()) {
            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();

            IArchiveKey dataKey = keyFactory.createWithoutMetadata();
            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            result.setResult("(" + dataKey.getHash().toString() + ")  " + serializer.serialize(dataKey));
        } else if (params.size() == 1) {
            createDataKeyUsingPassphrase(params.get(0), false);
        } else {
            final String dataKeyEncoded = params.get(0);
            final String password = params.get(1);

            if ("legacy".equalsIgnoreCase(dataKeyEncoded)) {
                createDataKeyUsingPassphrase(params.get(1), true);
            } else {
                IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
                IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
                IArchiveKey dataKey = serializer.deserialize(dataKeyEncoded);

                IArchiveKeyEncryptor encryptor = factory.createPasswordBasedArchiveKeyEncryptor(cryptoFallback, password);
                // The printed hash is the encrypted key's, not the plain key's.
                IEncryptedArchiveKey secureDataKey = encryptor.encrypt(dataKey);

                IEncryptedArchiveKeySerializer encryptedKeySerializer = factory.createEncryptedArchiveKeySerializer();
                result.setResult("(" + secureDataKey.getHash().toString() + ")  " + encryptedKeySerializer.serialize(secureDataKey));
            }
        }
    }

    private void createDataKeyUsingPassphrase(String passphrase, boolean legacy) {
        // if legacy, passphrase is a file name, otherwise it's a passphrase
        try {
            // A non-legacy passphrase passes through XSSFilter.text first, so the key derives from
            // the filtered text; for legacy, the whole text of the file becomes the custom key.
            String txt = legacy ? fileUtilityService.readTextFile(passphrase) : XSSFilter.text(passphrase);

            IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeyFactory keyFactory = factory.createArchiveKeyFactory();
            IArchiveKey dataKey = keyFactory.createCustomKey(txt);

            IArchiveKeySerializer serializer = factory.createArchiveKeySerializer();
            result.setResult("(" + dataKey.getHash().toString() + ")  " + serializer.serialize(dataKey, true));
        } catch (final Throwable e) {
            // Any failure here, including an unreadable file, is logged and becomes a SYSTEM
            // error, whereas exceptions on the other subcommand paths escape execute.
            log.warn("Unable to create data key from pass-phrase via CLI", e);
            result.setError(CPErrors.Global.SYSTEM);
        }
    }

}
