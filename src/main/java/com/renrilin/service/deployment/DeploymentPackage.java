/*
 * Holds a deployment package's two addresses, a base64 public transport key and a nested policy,
 * all fixed at construction. The no-argument constructors give empty strings and a null policy,
 * and for the policy a null uid, org id 0, auto-register off and empty scripts. The transport key
 * can be read as stored text or parsed into an X509PublicKey through RSAKeyUtility on each call.
 * Both toString methods print every stored field, the keys included.
 */
package com.renrilin.service.deployment;

import com.renrilin.crypto.RSAKeyUtility;
import com.renrilin.crypto.X509PublicKey;

import java.util.Optional;

/**
 * UDTO for all deployment packages.
 *
 */
class DeploymentPackage {
    private final String primaryAddress;
    private final String secondaryAddress;
    /**
     * Kept as the base64 text given; it is parsed only when getPublicTransportKeyAsX509PublicKey
     * is called.
     */
    private final String publicTransportKey;
    private final DeploymentPolicy deploymentPolicy;

    /**
     * Empty constructor.
     */
    DeploymentPackage() {
        // Strings default to "" rather than null, but the policy defaults to null, so callers of
        // getDeploymentPolicy must allow for a missing policy.
        this.primaryAddress = "";
        this.secondaryAddress = "";
        this.publicTransportKey = "";
        this.deploymentPolicy = null;
    }

    /**
     * Stores the given values without null checks, so any getter here may return null when the
     * caller passed null.
     */
    DeploymentPackage(String primaryAddress, String secondaryAddress, String publicTransportKey,
                             boolean addressLocked,
                             boolean addressHidden,
                             DeploymentPolicy deploymentPolicy) {
        this.primaryAddress = primaryAddress;
        this.secondaryAddress = secondaryAddress;
        this.publicTransportKey = publicTransportKey;
        this.deploymentPolicy = deploymentPolicy;
    }

    public String getPrimaryAddress() {
        return primaryAddress;
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    /**
     * PublicTransportKey as base64 string encoded.
     */
    public String getPublicTransportKeyBase64Encoded() {
        return publicTransportKey;
    }

    /**
     * Parses the publicTransportKey string into X509PublicKey
     */
    public X509PublicKey getPublicTransportKeyAsX509PublicKey() {
        // Only a null key skips parsing and yields null. The empty string from the default
        // constructor is not null, so it is still passed to RSAKeyUtility. No result is cached, so
        // each call parses again.
        return publicTransportKey != null ? RSAKeyUtility.getX509PublicKey(publicTransportKey) : null;
    }

    public DeploymentPolicy getDeploymentPolicy() {
        return deploymentPolicy;
    }

    @Override
    public String toString() {
        // The transport key appears in full, so anything that logs this object logs the key text
        // too.
        return "DeploymentPackage [primaryAddress=" + primaryAddress + ", secondaryAddress=" + secondaryAddress
                + ", publicTransportKey=" + publicTransportKey + ", deploymentPolicy=" + deploymentPolicy + "]";
    }

    /**
     * UDTO for a deployment policy for use in DeploymentPackage.
     */
    static class DeploymentPolicy {
        /**
         * Unlike the string fields below, the uid defaults to null rather than "".
         */
        private final String policyUid;
        private final String name;
        private final int orgId;
        private final String registrationKey;
        private final boolean autoRegister;
        /**
         * The default constructor sets each script to Optional.empty(). The full constructor
         * stores whatever Optional it is given, so a null passed there stays null.
         */
        private final Optional<String> windowsUserScript;
        private final Optional<String> macUserScript;
        private final Optional<String> linuxUserScript;

        /**
         * Empty constructor.
         */
        DeploymentPolicy() {
            // Gives a policy with no uid, org id 0, an empty name and registration key,
            // auto-register off and no scripts.
            this.policyUid = null;
            this.name = "";
            this.orgId = 0;
            this.registrationKey = "";
            this.autoRegister = false;
            this.windowsUserScript = Optional.empty();
            this.macUserScript = Optional.empty();
            this.linuxUserScript = Optional.empty();
        }

        DeploymentPolicy(String policyUid,
                         String name,
                         int orgId,
                         String registrationKey,
                         boolean autoRegister,
                         Optional<String> windowsUserScript,
                         Optional<String> macUserScript,
                         Optional<String> linuxUserScript) {
            // Stores each argument as given, with no checks on the org id or the registration key.
            this.policyUid = policyUid;
            this.name = name;
            this.orgId = orgId;
            this.registrationKey = registrationKey;
            this.autoRegister = autoRegister;
            this.windowsUserScript = windowsUserScript;
            this.macUserScript = macUserScript;
            this.linuxUserScript = linuxUserScript;
        }

        public String getPolicyUid() {
            return policyUid;
        }

        public String getName() {
            return name;
        }

        public int getOrgId() {
            return orgId;
        }

        public String getRegistrationKey() {
            return registrationKey;
        }

        public boolean isAutoRegister() {
            return autoRegister;
        }

        /**
         * Returns the stored Optional itself, so an absent script shows as Optional.empty() unless
         * null was passed to the constructor.
         */
        public Optional<String> getWindowsUserScript() {
            return windowsUserScript;
        }

        public Optional<String> getMacUserScript() {
            return macUserScript;
        }

        public Optional<String> getLinuxUserScript() {
            return linuxUserScript;
        }

        @Override
        public String toString() {
            // The script fields print through Optional's own toString, for example "Optional[echo
            // hi]" for a script or "Optional.empty" when none is set.
            StringBuilder builder = new StringBuilder();
            builder.append("DeploymentPolicy [policyUid=");
            builder.append(policyUid);
            builder.append(", name=");
            builder.append(name);
            builder.append(", orgId=");
            builder.append(orgId);
            builder.append(", registrationKey=");
            builder.append(registrationKey);
            builder.append(", autoRegister=");
            builder.append(autoRegister);
            builder.append(", windowsUserScript=");
            builder.append(windowsUserScript);
            builder.append(", macUserScript=");
            builder.append(macUserScript);
            builder.append(", linuxUserScript=");
            builder.append(linuxUserScript);
            builder.append("]");
            return builder.toString();
        }

    }
}
