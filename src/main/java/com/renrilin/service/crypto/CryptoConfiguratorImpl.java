/*
 * configure() must run before isFips() or getModule() mean anything: until then the mode is false
 * and the module null. The mode is taken from three sources in turn: the c42.security.mode
 * property, then the SECURITY_MODE service argument, then the same key in the deployment
 * properties file. Only the exact, case-sensitive string Fips enables it. The chosen configurator
 * sets up the JCE providers, returns the Guice module kept for getModule, and supplies the
 * fallback handed back to the caller.
 */
package com.renrilin.service.crypto;

import com.renrilin.crypto.jce.Code42CryptoProviderConfigurator;
import com.renrilin.crypto.jce.ICode42CryptoFallback;
import com.renrilin.io.FileUtilityService;
import com.renrilin.javaoptions.JavaOptionUpdater;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ServiceArguments;
import com.renrilin.service.deployment.DeploymentPropertiesFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.SystemPropertiesService;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;
import com.lorbetec.service.AgentPaths;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides if the service should run in FIPS mode given the input arguments, properties and configuration
 * file(s). Once mode is determined, configures the crypto provider.
 */
public class CryptoConfiguratorImpl implements CryptoConfigurator {

    private static final Logger log = LoggerFactory.getLogger(CryptoConfiguratorImpl.class, "CRYPTO:: ");
    /**
     * The same key is looked up both in the service arguments and in the deployment properties
     * file.
     */
    private static final String PROPERTY_NAME = "SECURITY_MODE";
    /**
     * Compared case-sensitively everywhere, so a value such as fips or FIPS leaves FIPS mode off.
     */
    private static final String FIPS_MODE = "Fips";
    private static final String OS_ARCH = "os.arch";
    private static final String ARM64 = "aarch64";

    private final ServiceArguments args;
    private final DeploymentPropertiesFile deploymentPropertiesFile;
    private final Code42CryptoProviderConfiguratorFactory configuratorFactory;
    private final JavaOptionUpdater javaOptionUpdater;
    /**
     * Null until configure() assigns the module returned by the provider setup.
     */
    private com.google.inject.Module module;

    // Property that controls the fips mode.
    @PropertyContainer
    public static class Config {

        /**
         * Objects.equals in configure() tolerates a null value here, treating it as not FIPS.
         */
        @Property(name = "c42.security.mode", requiresRestart = true, defaultToNull = true)
        @PropertyDescription("The security mode the agent is running in; Fips or empty/deleted.")
        public static final StringProperty MODE = StringProperty.create();
    }

    /**
     * Only ever switched from false to true, and only inside configure().
     */
    private boolean fipsMode = false;

    /**
     * Builds every collaborator from the raw command-line arguments and default agent paths.
     */
    public CryptoConfiguratorImpl(final String[] args) {
        this(args, new AgentPaths(), new FileUtilityService());
    }

    private CryptoConfiguratorImpl(final String[] args,
        final AgentPaths agentPaths,
        final FileUtilityService fileUtilityService) {
        this(new ServiceArguments(args),
            new DeploymentPropertiesFile(agentPaths, fileUtilityService, new SystemPropertiesService()),
            new Code42CryptoProviderConfiguratorFactory(),
            new JavaOptionUpdater(fileUtilityService, agentPaths));
    }

    /**
     * Every collaborator is checked for null here, so a missing one fails at construction rather
     * than inside configure().
     */
    CryptoConfiguratorImpl(
        final ServiceArguments serviceArguments,
        final DeploymentPropertiesFile deploymentPropertiesFile,
        final Code42CryptoProviderConfiguratorFactory configuratorFactory,
        final JavaOptionUpdater javaOptionUpdater) {
        this.args = Preconditions.checkNotNull(serviceArguments);
        this.deploymentPropertiesFile = Preconditions.checkNotNull(deploymentPropertiesFile);
        this.configuratorFactory = Preconditions.checkNotNull(configuratorFactory);
        this.javaOptionUpdater = Preconditions.checkNotNull(javaOptionUpdater);
    }

    @Override
    public boolean isFips() {
        return fipsMode;
    }

    public com.google.inject.Module getModule() {
        return module;
    }

    /**
     * Determines the security mode and configures the JCA/JCE providers and crypto APIs.
     * In FIPS mode requested by argument or deployment property, the security mode is also set as a Java option.
     *
     * @return the JCA/JCE fallback api.
     */
    public ICode42CryptoFallback configure() {
        // When the property already says Fips, the Java option is not written again; it is written
        // only when FIPS comes from the argument or the deployment file.
        if (Objects.equals(Config.MODE.getValue(), FIPS_MODE)) {
            fipsMode = true;
        } else if (isFipsArgument() || isFipsProperty()) {
            // Set the java option.
            javaOptionUpdater.setOption(JavaOptionUpdater.Option.FIPS_MODE, FIPS_MODE);
            // The || short-circuits, so the deployment file is read only when the argument does
            // not say Fips. Example: argument SECURITY_MODE=Fips with the property unset writes
            // the option and turns FIPS on.
            fipsMode = true;
        }

        // The non-FIPS path uses oldNormalMode, not normalMode.
        final Code42CryptoProviderConfigurator configurator = fipsMode ? configuratorFactory.fipsMode()
            : configuratorFactory.oldNormalMode();
        // The provider setup must happen here, before getModule() or getFallback() is used.
        module = configurator.configureJceAndCryptoApis();
        return configurator.getFallback();
    }

    private boolean isFipsArgument() {
        final boolean fips = isFips(args.getProperties());
        log.debug("Read argument {}={}; fips={}", PROPERTY_NAME, args.getOptional(PROPERTY_NAME), fips);
        return fips;
    }

    private boolean isFipsProperty() {
        final Properties properties = deploymentPropertiesFile.getProperties();
        final boolean fips = isFips(properties);
        log.debug("Read from deployment properties {}={}; fips={}", PROPERTY_NAME, properties.getProperty(PROPERTY_NAME),
            fips);
        return fips;
    }

    /**
     * StringUtils.equals is null-safe, so a missing key returns false instead of throwing.
     */
    private static boolean isFips(final Properties properties) {
        final String value = properties.getProperty(PROPERTY_NAME);
        return StringUtils.equals(value, FIPS_MODE);
    }

    private static boolean isMacOsArm64() {
        final String osArch = System.getProperty(OS_ARCH);
        return SystemProperties.isOs(Os.Macintosh) && StringUtils.equals(osArch, ARM64);
    }
}
