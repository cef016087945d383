/*
 * Root state of the service: license, app state, the own social network and per-provider social
 * models, alerts, settings and plan network models, restore and copy queues, a token map,
 * migration paths and authority fallbacks. Instances come only from create, which marks a first
 * run. init must then attach the persistence service and key storage, replace null fields with
 * defaults, initialize the sub-models and build the peer network facade. save refuses to persist
 * until init has finished. Then, under one static lock, it notifies observers, cleans up alerts,
 * saves the copy queue and persists through the service. The same lock also guards the provider
 * map, the token map and writes to the upgrade flags.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.AuthorityFallbacks;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.IdentityInfo;
import com.ixlatra.service.peer.PeerNetwork;
import com.ixlatra.service.ui.http.LRUTokenMap;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecureDataKeyQA;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.CopyJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.JobQueue;
import com.renrilin.service.plan.PeerNetworkFacade;
import com.renrilin.service.plan.PlanNetworkModel;
import com.renrilin.service.settings.SettingsStorageModel;
import com.lorbetec.service.AgentPaths;
import com.lorbetec.service.model.KeyStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ServiceModel extends Model {
    private static final long serialVersionUID = 364569512509118083L;

    private static final Logger log = LoggerFactory.getLogger(ServiceModel.class);

    /**
     * Static, so one lock is shared by every ServiceModel in the JVM.
     */
    private static final Object readWriteLock = new Object();

    /**
     * Volatile, so save on another thread sees the write at the end of init. Transient, so a
     * deserialized model stays uninitialized until init runs.
     */
    private transient volatile boolean initialized = false;
    /**
     * Transient fields are not serialized; init sets the service and key storage and creates the
     * copy queue.
     */
    private transient ServiceModelService serviceModelService;
    private transient KeyStorage keyStorage;

    /**
     * Null means never set, and isAuthenticated then falls back to the stored login key.
     */
    private transient Boolean loginKeyExists;

    /**
     * init creates this queue from the file copier path and loads it, and every save writes it
     * back.
     */
    private transient JobQueue<CopyJob> copyQueue;

    private ILicense license;
    @Deprecated
    private String password;

    private Set<String> upgradeFlags = new HashSet<>();
    private AppState appState = new AppState();

    private SocialNetworkModel socialNetworkModel;
    /**
     * Keyed by provider cluster guid; getProviderSocial adds entries on demand and
     * removeProviderSocial drops them.
     */
    private Map<Long, ProviderSocialNetworkModel> providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();

    private AlertModel alerts = new AlertModel();

    private SettingsStorageModel settingsModel;
    private PlanNetworkModel planNetworkModel;

    private RestoreJobQueue restore = new RestoreJobQueue();
    private Long authorityVersion;

    /**
     * A Boolean, so a value that was never set is read as false by isSecureDataKeyBad;
     * fixedInfoPlist below works the same way.
     */
    private Boolean secureDataKeyBad;
    private boolean secureDataKeyUpdateRequired = false;
    private Boolean fixedInfoPlist;

    private LRUTokenMap tokenMap;

    private byte[] keystoreBytes;

    private Long migrationLatestStoredFileTimestamp;
    private String migrationCoreConfigFilePath;
    private List<String> migrationCustomConfigFilesPaths;

    private ReplaceDeviceModel replaceDeviceModel;

    private transient PeerNetworkFacade peerNetwork;
    private AuthorityFallbacks fallbacks;

    @Deprecated
    private AuthorizeRules authRules;

    @Deprecated
    private SecurityKeyType securityKeyType;
    @Deprecated
    private DataKey dataKey;
    @Deprecated
    private SecureDataKey secureDataKey;
    @Deprecated
    private SecureDataKeyQA secureDataKeyQA;

    private ServiceModel() {
        // instances are made through create()
    }

    /**
     * Order matters: the sub-models are filled and initialized first. The social model may then be
     * reset using isAuthenticated, which needs keyStorage from above unless loginKeyExists is set.
     * The peer network facade is built from the final social and plan models, and only then is
     * initialized set, which enables save.
     */
    public void init(ServiceModelService service, KeyStorage keyStorage, IServiceConfig sc,
                     IdentityInfo idInfo) {
        this.serviceModelService = Objects.requireNonNull(service);
        this.keyStorage = Objects.requireNonNull(keyStorage);

        // Each null check below replaces a missing field with a fresh default. The settings, plan,
        // provider and social models are then initialized whether they are new or kept.
        if (upgradeFlags == null) {
            upgradeFlags = new HashSet<>();
        }

        if (appState == null) {
            this.appState = new AppState();
        }
        if (alerts == null) {
            this.alerts = new AlertModel();
        }
        if (this.settingsModel == null) {
            this.settingsModel = new SettingsStorageModel(this);
        }
        this.settingsModel.init(this);

        if (this.planNetworkModel == null) {
            this.planNetworkModel = new PlanNetworkModel(this);
        }
        this.planNetworkModel.init(this);

        if (this.restore == null) {
            this.restore = new RestoreJobQueue();
        }
        if (this.copyQueue == null) {
            this.copyQueue = new JobQueue<>(new AgentPaths().getFileCopierFile().toString());
            this.copyQueue.load();
        }
        if (this.providerSocialNetworkModels == null) {
            this.providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
        }
        // Only provider models present now are initialized; those added later through
        // getProviderSocial are created without this call.
        providerSocialNetworkModels.values().forEach(ProviderSocialNetworkModel::init);
        if (this.tokenMap == null) {
            this.tokenMap = new LRUTokenMap();
        }
        if (this.replaceDeviceModel == null) {
            this.replaceDeviceModel = new ReplaceDeviceModel();
        }
        if (this.fallbacks == null) {
            this.fallbacks = new AuthorityFallbacks();
        }

        if (socialNetworkModel == null) {
            this.socialNetworkModel = new SocialNetworkModel(sc);
        }
        socialNetworkModel.init(sc);

        // Only an empty social model is reset with the identity info and the current
        // authentication state, so loaded network contents survive init.
        if (socialNetworkModel.isEmpty()) {
            socialNetworkModel.reset(idInfo, isAuthenticated());
        }
        // Rebuilt on every init, so the facade always wraps the social and plan models chosen
        // above.
        this.peerNetwork = new PeerNetworkFacade(socialNetworkModel, planNetworkModel);
        initialized = true;
    }

    public void setLoginKeyExists(Boolean loginKeyExists) {
        this.loginKeyExists = loginKeyExists;
    }

    public void setAuthorityVersion(long cpcVersion) {
        this.authorityVersion = cpcVersion;
    }

    public void addUpgradeFlag(String flag) {
        synchronized (readWriteLock) {
            upgradeFlags.add(flag);
        }
    }

    public boolean isUpgradeFlag(String flag) {
        return upgradeFlags.contains(flag);
    }

    public Long getAuthorityVersion() {
        return authorityVersion;
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    public ReplaceDeviceModel getReplaceDeviceModel() {
        return replaceDeviceModel;
    }

    void setReplaceDeviceModel(ReplaceDeviceModel model) {
        replaceDeviceModel = model;
    }

    public SettingsStorageModel getSettingsStorage() {
        return this.settingsModel;
    }

    public PlanNetworkModel getPlanNetwork() {
        return this.planNetworkModel;
    }

    /**
     * Get-or-create under the lock, so the result is never null. Example: the first call with guid
     * 42 creates, stores and logs a new model, and later calls with 42 return that same instance.
     */
    public ProviderSocialNetworkModel getProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            ProviderSocialNetworkModel p = this.providerSocialNetworkModels.get(providerClusterGuid);
            if (p == null) {
                log.info("PROVIDER: Adding provider model. providerClusterGuid=" + providerClusterGuid);
                p = new ProviderSocialNetworkModel(providerClusterGuid);
                this.providerSocialNetworkModels.put(providerClusterGuid, p);
            }
            return p;
        }
    }

    /**
     * Returns a copy of the keys taken under the lock, so callers can iterate without holding it.
     */
    public List<Long> getProviderGuids() {
        synchronized (readWriteLock) {
            return new ArrayList<Long>(providerSocialNetworkModels.keySet());
        }
    }

    public void removeProviderSocial(long providerClusterGuid) {
        synchronized (readWriteLock) {
            this.providerSocialNetworkModels.remove(providerClusterGuid);
        }
    }

    public PeerNetwork getPeerNetwork() {
        return peerNetwork;
    }

    /**
     * A null service throws NullPointerException before the initialized check. updateAppLog runs
     * after the lock is released and even when persisting did nothing.
     */
    public void save() {
        Objects.requireNonNull(this.serviceModelService);

        synchronized (readWriteLock) {
            // don't persist a model that hasn't been initialized yet
            if (!initialized) {
                log.warn("Ignoring save attempt, ServiceModel is not initialized");
                return;
            }
            notifyObservers();
            getAlerts().cleanup();
            this.copyQueue.save();

            serviceModelService.persist();
        }

        serviceModelService.updateAppLog();
    }

    public void close() {
        if (this.copyQueue != null) {
            this.copyQueue.close();
        }
    }

    /**
     * The private constructor makes this the only way to get an instance; the caller must still
     * call init before save will persist.
     */
    public static ServiceModel create() {
        final ServiceModel sm = new ServiceModel();
        sm.appState.setFirstRun(true);
        return sm;
    }

    public boolean isLicense() {
        return this.license != null;
    }

    /**
     * Never returns null: without a stored license it returns a new CPLicense, and isLicense
     * reports whether a real one is stored.
     */
    public ILicense getLicense() {
        return this.license != null ? this.license : new CPLicense();
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public AlertModel getAlerts() {
        return this.alerts;
    }

    public RestoreJobQueue getRestoreQueue() {
        return this.restore;
    }

    @Deprecated
    public String getPassword() {
        return this.password;
    }

    public boolean isAuthenticated() {
        // an explicitly set loginKeyExists overrides the stored login key check
        if (null != loginKeyExists) {
            return loginKeyExists;
        }
        // Without an explicit value this needs keyStorage from init, and only a login key of
        // nonzero length counts.
        IArchiveKey loginKey = keyStorage.getLoginKey();
        return loginKey != null && loginKey.getLength() > 0;
    }

    /**
     * All three must hold: a stored license, a non-empty social model and authentication.
     */
    public boolean isAuthorized() {
        return this.license != null && !getSocial().isEmpty() && isAuthenticated();
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return this.copyQueue;
    }

    public void setAuthRules(AuthorizeRules authRules) {
        this.authRules = authRules;
    }

    public AuthorizeRules getAuthRules() {
        return this.authRules;
    }

    /**
     * save takes the same lock again, which Java's reentrant monitors allow; before init the map
     * is kept in memory but not persisted.
     */
    public void saveLRUTokenMap(LRUTokenMap tokenMap) {
        synchronized (readWriteLock) {
            this.tokenMap = tokenMap;
            save();
        }
    }

    public LRUTokenMap getLRUTokenMap() {
        synchronized (readWriteLock) {
            return this.tokenMap;
        }
    }

    @Deprecated
    byte[] getKeystoreBytes() {
        return this.keystoreBytes;
    }

    @Deprecated
    void setKeystoreBytes(byte[] keystoreBytes) {
        this.keystoreBytes = keystoreBytes;
    }

    /**
     * Gives the same result as isAuthenticated.
     */
    public boolean isReauthorize() {
        return isAuthenticated();
    }

    public void setSecureDataKeyBad(boolean badKey) {
        this.secureDataKeyBad = badKey;
    }

    public boolean isSecureDataKeyBad() {
        return (secureDataKeyBad != null && secureDataKeyBad);
    }

    public void setSecureDataKeyUpdateRequired(boolean required) {
        this.secureDataKeyUpdateRequired = required;
    }

    public boolean isSecureDataKeyUpdateRequired() {
        return secureDataKeyUpdateRequired;
    }

    public boolean isFixedInfoPlist() {
        return fixedInfoPlist != null && fixedInfoPlist;
    }

    public void fixedInfoPlist() {
        this.fixedInfoPlist = true;
    }

    public Long getMigrationLatestStoredFileTimestamp() {
        return migrationLatestStoredFileTimestamp;
    }

    public void setMigrationLatestStoredFileTimestamp(Long migrationLastConfigFileRequestMs) {
        this.migrationLatestStoredFileTimestamp = migrationLastConfigFileRequestMs;
    }

    public void setMigrationCoreConfigFilePath(String migrationCoreConfigFilePath) {
        this.migrationCoreConfigFilePath = migrationCoreConfigFilePath;
    }

    public String getMigrationCoreConfigFilePath() {
        return this.migrationCoreConfigFilePath;
    }

    public List<String> getMigrationCustomConfigFilesPaths() {
        return migrationCustomConfigFilesPaths;
    }

    public void setMigrationCustomConfigFilesPaths(List<String> migrationCustomConfigFilesPaths) {
        this.migrationCustomConfigFilesPaths = migrationCustomConfigFilesPaths;
    }

    public AuthorityFallbacks getFallbacks() {
        return fallbacks;
    }

    public void setFallbacks(AuthorityFallbacks fallbacks) {
        this.fallbacks = fallbacks;
    }

    /**
     * A Throwable from any step is logged as a warning, and the steps after it are skipped.
     * Provider models are copied under the lock and logged outside it.
     */
    public void log() {
        try {
            log.info("ServiceModel.authenticated=" + isAuthenticated());
            log.info("ServiceModel.authorized=" + isAuthorized());
            log.info("ServiceModel.license=" + this.license);
            log.info("ServiceModel.authRules=" + this.authRules);
            log.info("ServiceModel.authorityVersion=" + this.authorityVersion);
            log.info("ServiceModel.migrationLastConfigFileRequestMs=" + this.migrationLatestStoredFileTimestamp);
            log.info("ServiceModel.migrationCoreConfigFilePath=" + this.migrationCoreConfigFilePath);
            log.info("ServiceModel.migrationCustomConfigFilesPaths=" + this.migrationCustomConfigFilesPaths);
            if (isSecureDataKeyBad()) {
                log.info("ServiceModel.secureDataKeyBad=true");
            }
            log.info("ServiceModel.secureDataKeyUpdateRequired={}", secureDataKeyUpdateRequired);
            if (isFixedInfoPlist()) {
                log.info("ServiceModel.fixedInfoPlist=true");
            }
            log.info("ServiceModel.fallbacks={}", fallbacks);
            this.socialNetworkModel.log();

            if (this.providerSocialNetworkModels != null) {
                List<ProviderSocialNetworkModel> copy;
                synchronized (readWriteLock) {
                    copy = new ArrayList<ProviderSocialNetworkModel>(providerSocialNetworkModels.values());
                }
                for (ProviderSocialNetworkModel psn : copy) {
                    psn.log();
                }
            }
            if (this.planNetworkModel != null) {
                this.planNetworkModel.log();
            }
            this.appState.log();
            this.alerts.log();
            this.restore.log();
            this.copyQueue.log();
            this.replaceDeviceModel.log();
        } catch (Throwable e) {
            log.warn(e.toString(), e);
        }
    }
}
