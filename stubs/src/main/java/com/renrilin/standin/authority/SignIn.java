// Authority server stand-in: the version handshake and signing in (auth rules, login, login key, social network, deauthorize).
package com.renrilin.standin.authority;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.cpc.message.CPCAuthRulesResponseMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeResponseMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CloudType;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.crypto.StringHasher;
import com.renrilin.crypto.X509PublicKey;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.connect.HandshakeMessage;
import com.renrilin.protos.shared.login.LoginConfigurationMessages;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs the configured user in. A manual login checks the password hash against the configured password (an SSO
 * user's, the token of {@link SsoSignIn} in its place; or is a deployed device's registration with the deferred password
 * and the deployment's registration key) and issues the device a new login key; an automatic login must bring the key
 * last issued to the device. The first data keys
 * a device sends become the user's; a login hands back the keys the stand-in holds, and so does the login answer it
 * sends again once the keys changed.
 */
final class SignIn {

    private static final Logger log = LoggerFactory.getLogger(SignIn.class);

    private static final long REAUTHORIZE_INTERVAL = 24L * 60 * 60 * 1000;

    private final AuthorityConfig config;
    private final AuthorityState state;
    private final IArchiveKeyFactory keyFactory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1).createArchiveKeyFactory();
    /** The stand-in's website host (its REST API), named to the device at login; set at start. */
    volatile String websiteHost;
    /** Each device's last accepted login since the stand-in started, under the guid it then has. */
    private final Map<Long, CPCLoginMessage> logins = new HashMap<>();
    private final SocialNetwork socialNetwork;
    final SsoSignIn sso;

    SignIn(AuthorityConfig config, AuthorityState state, SocialNetwork socialNetwork) {
        this.config = config;
        this.state = state;
        this.socialNetwork = socialNetwork;
        this.sso = new SsoSignIn(config);
    }

    /**
     * The stand-in is of the agent's own version, so it offers no upgrade.
     */
    HandshakeMessage.VersionAuthorityResponseMessage version(HandshakeMessage.VersionAuthorityMessage request) {
        log.info("Agent version {} on {} {}", request.getVersion(), request.getOsDistributionName(), request.getOsDistributionVersion());
        return HandshakeMessage.VersionAuthorityResponseMessage.newBuilder().setVersion(request.getVersion()).setPatchRequired(false).build();
    }

    CPCAuthRulesResponseMessage authRules() {
        return new CPCAuthRulesResponseMessage(new AuthorizeRules(salt(), true));
    }

    /**
     * The user's password salt: derived from the username, so it stays the same between runs.
     */
    private byte[] salt() {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(config.username.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    LoginConfigurationMessages.LoginConfigurationResponse loginConfiguration(LoginConfigurationMessages.LoginConfigurationRequest request) {
        final LoginConfigurationMessages.LoginConfigurationResponse.Builder response = LoginConfigurationMessages.LoginConfigurationResponse.newBuilder()
                .setLoginType(sso.loginType(request.getUsername()));
        if (request.hasRegKey()) {
            response.setRegKey(request.getRegKey());
        }
        return response.build();
    }

    CPCLoginResponseMessage login(CPCLoginMessage request, String clientAddress) {
        final CPCLoginResponseMessage response = new CPCLoginResponseMessage();
        final AuthorityState.Device device = state.device(request.getGuid());
        final String tamperDetectionFailure = request.getProperties().getProperty("tamperDetection_failure");
        if (tamperDetectionFailure != null) {
            log.info("{} reports a tamper-detection failure: {}", request.getGuid(), tamperDetectionFailure);
        }
        if (!config.username.equalsIgnoreCase(request.getUsername())) {
            log.info("Login of unknown user {} from {}", request.getUsername(), request.getGuid());
            response.addError(CPErrors.Login.FAILED);
            return response;
        }
        if (request.getLoginType() == CPCLoginMessage.LoginType.MANUAL) {
            if (!deferredRegistration(request)
                    && !(sso.carriesToken(request) ? sso.redeem(request) : StringHasher.C42.hash(config.password, salt()).equals(request.getPassword()))) {
                log.info("Wrong password for {} from {}", request.getUsername(), request.getGuid());
                response.addError(CPErrors.Login.FAILED);
                return response;
            }
            device.loginKey = keyFactory.createWithoutMetadata();
            if (state.dataKey == null && state.secureDataKey == null && !state.customKey) {
                state.dataKey = request.getDataKey();
            }
        } else if (!sameKey(device.loginKey, request.getLoginKey())) {
            log.info("Automatic login of {} with a login key it was not issued", request.getGuid());
            response.addError(CPErrors.Reauthorize.DEAUTHORIZED);
            return response;
        }
        final boolean firstAuthorization = device.authDate == 0;
        if (firstAuthorization) {
            device.authDate = System.currentTimeMillis();
        }
        if (device.configXml == null) {
            device.configDate = System.currentTimeMillis();
            device.configXml = defaultConfig(request.getGuid(), device.configDate);
        }
        // A device that asked for a new guid takes it now: it is that guid in the social network and logs in with it from
        // then on, with the key issued now; it gets the guid's config, a default one where the guid has none, dated now so
        // that the device applies it at its next login instead of storing its own, newer config over it.
        final Long newGuid = device.newGuid;
        final CPCLoginMessage self = newGuid == null ? request : new CPCLoginMessage.Builder(request.getLoginType()).guid(newGuid)
                .computerName(request.getComputerName()).computerSerialNumber(request.getComputerSerialNumber())
                .adddress(request.getAddress()).port(request.getPort()).build();
        if (newGuid != null) {
            response.setNewGuid(newGuid);
            final AuthorityState.Device replaced = state.device(newGuid);
            replaced.loginKey = device.loginKey;
            replaced.authDate = device.authDate;
            replaced.configDate = System.currentTimeMillis();
            replaced.configXml = replaced.configXml == null ? defaultConfig(newGuid, replaced.configDate)
                    : replaced.configXml.replaceFirst("(<configDateMs[^>]*>)\\d*", "$1" + replaced.configDate);
            device.newGuid = null;
        }
        state.save();
        logins.put(self.getGuid(), self);
        answer(response, self, state.device(self.getGuid()), clientAddress);
        response.setShowWelcomeAlert(firstAuthorization);
        log.info("{} login of {} on {} ({})", request.getLoginType(), request.getUsername(), request.getGuid(), request.getComputerName());
        return response;
    }

    /**
     * The device's login answered again with what the stand-in now holds, for a device whose keys changed: the device
     * applies a login answer's keys, and waits for that before it tells the UI the change is done. None for a device
     * that has not logged in since the stand-in started.
     */
    CPCLoginResponseMessage loginAgain(long guid, String clientAddress) {
        final CPCLoginMessage login = logins.get(guid);
        return login == null ? null : answer(new CPCLoginResponseMessage(), login, state.device(guid), clientAddress);
    }

    /** The transport public key the device named at its last login since the stand-in started, or null. */
    X509PublicKey transportKey(long guid) {
        final CPCLoginMessage login = logins.get(guid);
        return login == null ? null : login.getTransportPublicKey();
    }

    /**
     * Fills in the answer to an accepted login: the user, the keys the stand-in holds, the device's config and the
     * social network.
     */
    private CPCLoginResponseMessage answer(CPCLoginResponseMessage response, CPCLoginMessage login, AuthorityState.Device device,
            String clientAddress) {
        response.setUserId(config.userId);
        // A licence that grants no permission: the agent's licence checks stay in force.
        response.setLicense(new CPLicense());
        response.setLoginKey(device.loginKey);
        response.setAuthDate(device.authDate);
        response.setDataKey(state.secureDataKey == null ? state.dataKey : null);
        response.setSecureDataKey(state.secureDataKey);
        response.setSecureDataKeyQA(state.secureDataKeyQA);
        response.setSecureDataKeyUpdateRequired(config.secureDataKeyUpdateRequired);
        response.setSocial(socialNetwork(login, clientAddress));
        response.setConfigXml(device.configXml);
        response.setConfigDate(device.configDate);
        response.setClientPublicAddress(clientAddress);
        response.setReauthorizeInterval(REAUTHORIZE_INTERVAL);
        response.setCloudType(CloudType.ON_PREMISES);
        if (websiteHost != null) {
            response.getProperties().setProperty("cpc.websiteHost", websiteHost);
        }
        return response;
    }

    /**
     * A deployed device's automatic registration: the deferred password with the deployment policy's registration key.
     */
    private boolean deferredRegistration(CPCLoginMessage request) {
        return request.isRegister() && "${deferred}".equals(request.getPassword()) && config.registrationKey != null
                && config.registrationKey.equals(request.getRegistrationKey());
    }

    private static boolean sameKey(IArchiveKey issued, IArchiveKey given) {
        return issued != null && given != null && Arrays.equals(issued.getRawKey(), given.getRawKey());
    }

    /**
     * The config a device gets that has stored none yet, kept as its config from then on: the date, and the plan's
     * destination as the destination of the default backup set (which the pause of a backup and
     * the UI's backup sets read), and the stand-in's website host, which the authorized services read as they start (the
     * login names it again, as it may have moved). As a held config the agent applies all of it.
     */
    private String defaultConfig(long deviceGuid, long date) {
        return "<config><serviceBackup><backup><backupSets><entry><key class=\"java.lang.Long\">" + BackupSetId.DEFAULT_ID.asPrimitive()
                + "</key><value class=\"com.renrilin.backup.config.BackupSetConfig\"><id class=\"java.lang.Long\">" + BackupSetId.DEFAULT_ID.asPrimitive()
                + "</id><destinations><entry><key class=\"java.lang.Long\">" + config.destinationGuid
                + "</key><value class=\"com.renrilin.backup.config.DestinationConfig\"><id>" + config.destinationGuid
                + "</id></value></entry></destinations></value></entry></backupSets></backup></serviceBackup>"
                + (websiteHost == null ? "" : "<servicePeer><centralConfig class=\"com.ixlatra.common.config.ServicePeerConfig$CentralConfig\"><websiteHost>"
                        + websiteHost + "</websiteHost></centralConfig></servicePeer>")
                + "<configDateMs>" + date + "</configDateMs></config>";
    }

    /**
     * The social network of the device that logs in.
     */
    private CPCSocialNetworkChangedMessage socialNetwork(CPCLoginMessage request, String clientAddress) {
        final Computer device = new Computer(request.getGuid());
        device.setSelf(true);
        device.setName(request.getComputerName());
        device.setSerialNumber(request.getComputerSerialNumber());
        device.setAddress(request.getAddress());
        device.setPort(request.getPort());
        device.setPublicAddress(clientAddress);
        device.setUserId(config.userId);
        return socialNetwork.of(device);
    }

    /**
     * Keeps the secure data keys the user chose; with them the stand-in no longer hands out the plain data key. None is
     * a custom key, which the user alone holds: the stand-in then keeps no data key at all.
     */
    CPCSecurityKeyTypeResponseMessage securityKeyType(CPCSecurityKeyTypeRequestMessage request) {
        state.secureDataKey = request.getSecureDataKey();
        state.secureDataKeyQA = request.getSecureDataKeyQA();
        if (state.secureDataKey == null) {
            state.dataKey = null;
            state.customKey = true;
        }
        state.save();
        return new CPCSecurityKeyTypeResponseMessage();
    }

    /**
     * Forgets the device's login key and keeps the guid it asks to move to (none of 0 or less) for its next login; the
     * caller then tells the device it is deauthorized.
     */
    CPCDeauthorizeResponseMessage deauthorize(long guid, CPCDeauthorizeRequestMessage request) {
        log.info("Deauthorize {}, newGuid={}, deactivate={}", guid, request.getNewGuid(), request.isDeactivate());
        state.device(guid).loginKey = null;
        state.device(guid).newGuid = request.getNewGuid() != null && request.getNewGuid() > 0 ? request.getNewGuid() : null;
        state.save();
        return new CPCDeauthorizeResponseMessage();
    }
}
