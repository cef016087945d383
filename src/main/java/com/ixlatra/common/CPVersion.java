/*
 * Holds the product version, the product name and the build number, which are read once at class
 * load from a cp-version properties source, along with a settable copy of the version. The static
 * block first tries the classpath resource version/cp-version. It falls back to a cp-version file
 * in the working directory only when CPService was loaded from a file: URL. Any other load
 * failure, or a missing required key, fails class initialisation.
 */
package com.ixlatra.common;

import com.ixlatra.service.CPService;
import com.renrilin.utils.PropertiesUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import java.util.Properties;

public class CPVersion {

    private static final long VERSION_TIMESTAMP;
    @Deprecated
    private static final long MIN_VER_TIMESTAMP = Release.V303;

    /**
     * Starts equal to VERSION_TIMESTAMP; setVersion replaces it, getVersion and asString read the
     * current value, and VERSION_TIMESTAMP keeps the loaded one.
     */
    private static long version;

    private static final String PRODUCT_VERSION;
    private static final String BUILD_NUMBER;

    // Static initializer must be defined after statics
    static {
        final Properties loadedProperties = new Properties();
        try (InputStream stream = CPVersion.class.getClassLoader().getResourceAsStream("version/cp-version")) {
            if (stream == null) {
                // Thrown so that a missing resource takes the same fallback path as a read error.
                throw new RuntimeException("Could not load the 'version/cp-version' resource.");
            }
            loadedProperties.load(stream);

        } catch (final Exception x) {
            // when classes are loaded from the file system, fall back to a cp-version file in the working directory
            final URL url = CPService.class.getResource("");
            if (url != null && Objects.equals(url.getProtocol(), "file")) {
                try (FileInputStream fileInputStream = new FileInputStream("cp-version")) {
                    loadedProperties.load(fileInputStream);
                } catch (final Exception ex) {
                    throw new RuntimeException("Could not initialize CPVersion", ex);
                }
            } else {
                throw new RuntimeException("Could not initialize CPVersion", x);
            }
        }

        final PropertiesUtil properties = new PropertiesUtil(loadedProperties);
        // cp_version must be present and parse as a long, cp_version_name must be present, and
        // build_number falls back to "0".
        VERSION_TIMESTAMP = properties.getRequiredLong("cp_version");
        PRODUCT_VERSION = properties.getRequired("cp_version_name");
        BUILD_NUMBER = properties.getOptional("build_number", "0");
        version = VERSION_TIMESTAMP;
    }

    public static long getVersion() {
        return version;
    }

    @Deprecated
    public static long getMinimumVersion() {
        return MIN_VER_TIMESTAMP;
    }

    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    /**
     * Returns the build number as a long.  If unparsable as a long, 0 is
     * returned.
     */
    public static long getBuildNumberAsLong() {
        long buildNumber = 0;
        try {
            buildNumber = Long.parseLong(BUILD_NUMBER);
        } catch (NumberFormatException nfe) {
            // ignore
        }
        return buildNumber;
    }

    @Deprecated
    public static void setVersion(long version) {
        CPVersion.version = version;
    }

    /**
     * Produces text such as "Name - 123 - Build: 7", and the build part is left out only when the
     * build number is an empty string.
     */
    public static String asString() {
        StringBuilder version = new StringBuilder();
        version.append(PRODUCT_VERSION).append(" - ").append(getVersion());
        if (BUILD_NUMBER.length() > 0) {
            version.append(" - Build: ").append(BUILD_NUMBER);
        }
        return version.toString();
    }

    public static String getProductVersion() {
        return PRODUCT_VERSION;
    }

    /**
     * Named version constants; V303 is the value returned by the deprecated getMinimumVersion.
     */
    public interface Release {
        public static final long V303 = 1300223300091L;
        public static final long V470 = 1435813200470L;
        public static final long V500 = 1437714000500L;
        public static final long V510 = 1440997200510L;
        public static final long V530 = 1452924000530L;
        public static final long V540 = 1460005200540L;
        public static final long V600 = 1466571600600L;
        public static final long V650 = 1499922000650L;
        public static final long V800 = 1525200006800L;
    }

}
