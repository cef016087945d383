/*
 * Reads and writes the single-line `.ui_info` file in the agent library directory, which holds
 * port, token, address and certificate flag separated by commas in CSV enum order. Both services
 * share this singleton. Reads parse the whole file into UIConnectionDetails and fall back to
 * defaults on any read or parse failure. Every write replaces all four fields, so changing one
 * field means reading the others first, as updateCertificateValidation does. The port is stored
 * one below its real value and incremented on read, so the two conversions must stay paired.
 */
package com.renrilin.service.uiinfo;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.lorbetec.service.AgentPaths;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * This class serves to write and read the connection details used by the UI to connect to the background
 * application. It keeps such details in a comma-delimited file in the library directory.
 */
@Singleton
class UIInfoUtility {
    private static final Logger log = LoggerFactory.getLogger(UIInfoUtility.class);

    public static final String UI_INFO_FILENAME = ".ui_info";
    public static final String DELIMITER = ",";

    private final FileUtilityService fileUtilityService;
    private final String uiInfoFilePath;


    // field positions within the file
    private enum CSV{
        /**
         * The ordinals are the column indexes in the file, so reordering these constants changes
         * the file format.
         */
        PORT, TOKEN, ADDRESS, VALIDATE_CERTIFICATE
    }

    @Inject
    protected UIInfoUtility(final FileUtilityService fileUtilityService, final AgentPaths agentPaths) {
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        Objects.requireNonNull(agentPaths);
        this.uiInfoFilePath = agentPaths.getLibraryDirectory().resolve(UI_INFO_FILENAME).toString();
    }

    /**
     * This reads the file from uiInfoFilePath and returns the contents as a UIConnectionDetails object. Default values
     * will be loaded if unable to load.
     *
     * @return {@link UIConnectionDetails}
     */
    protected UIConnectionDetails getUIConnectionDetails() {
        // These defaults are returned for any field that was not parsed before a failure.
        String token = "";
        int port = -1;
        String address = "";
        boolean validateCertificate = true;
        try {
            // trim drops a trailing newline or spaces, so the last field parses cleanly with
            // Boolean.parseBoolean.
            String rawcsv = fileUtilityService.readTextFile(uiInfoFilePath).trim();
            String[] csv = rawcsv.split(DELIMITER);
            port = Integer.parseInt(csv[CSV.PORT.ordinal()]) + 1; // the file stores the port minus one
            token = csv[CSV.TOKEN.ordinal()];

            /*
            Files with fewer fields keep the defaults for the missing address and certificate validation
             */
            if(csv.length > 2){
                address = csv[CSV.ADDRESS.ordinal()];
            }

            if(csv.length > 3){
                // parseBoolean gives false for any text other than "true" in any letter case.
                validateCertificate = Boolean.parseBoolean(csv[CSV.VALIDATE_CERTIFICATE.ordinal()]);
            }

            log.info("Loaded address={}, port={}, token, and validateCertificate={} from location={}",address, port, validateCertificate, uiInfoFilePath);
        } catch (IndexOutOfBoundsException e){
            log.error("Missing an expected field in the " + UI_INFO_FILENAME + " file; continuing, it will be recreated.");
        } catch (FileNotFoundException e) {
            log.error("Unable to find a file to read the token and port out of, Maybe not yet initialized?", e);
        } catch (IOException e) {
            log.error("Unable to find a file to read the token and port out of due to IO, check that the file is readable?", e);
        } catch (NumberFormatException e) {
            log.error("Port is not a number in the " + UI_INFO_FILENAME + " file; continuing, it will be recreated.", e);
        }
        return new UIConnectionDetails(port, token, address, validateCertificate);
    }

    /**
     * This creates the token, then writes the details to the file and returns these details as a
     * {@link UIConnectionDetails}.
     * @return newly updated details
     */
    protected UIConnectionDetails setUIConnectionDetails(final int port, final String address, final boolean validateCertificate) {
        // A new random UUID is created on every call, so recreating the file invalidates any token
        // the UI held before.
        final String token = UUID.randomUUID().toString();
        return setUIConnectionDetails(port, token, address, validateCertificate);
    }

    /**
     * This writes the details to the file and returns these details as a {@link UIConnectionDetails}
     * @return details
     */
    UIConnectionDetails setUIConnectionDetails(final int port, final String token, final String address, final boolean validateCertificate){
        try {
            final File uiInfoFile = fileUtilityService.newFile(uiInfoFilePath);
            // Permissions are set only when the file is first created. An existing file keeps its
            // current permissions.
            if (!uiInfoFile.exists()) {
                if (!uiInfoFile.getParentFile().exists() && !uiInfoFile.getParentFile().mkdirs()) {
                    throw new IOException("Unable to create parent folders for " + UI_INFO_FILENAME + " file. folder=" + uiInfoFile.getParent());
                }
                if (!uiInfoFile.createNewFile()) {
                    throw new IOException("Unable to create " + UI_INFO_FILENAME + " file. file=" + uiInfoFile);
                }

                // Non-root installs restrict reading to the owner;
                // root installs leave .ui_info readable by all users
                final boolean restrictToUser = !SystemProperties.isRootInstall();
                uiInfoFile.setWritable(true, true);
                if (restrictToUser) {
                    // Read access is first removed for everyone and then granted back to the
                    // owner, because setReadable(true, true) alone would leave other users' read
                    // bit unchanged.
                    uiInfoFile.setReadable(false, false);
                    uiInfoFile.setReadable(true, true);
                } else {
                    uiInfoFile.setReadable(true, false);
                }
            }

            //get the contents and write to the file
            StringBuilder builder = new StringBuilder();
            // Example: port 8443 is written as 8442, and getUIConnectionDetails adds the 1 back.
            builder.append(port - 1); // the file stores the port minus one
            // Values are not escaped, so a comma inside the token or address would shift the
            // fields that follow when the file is read back.
            builder.append(DELIMITER); // delimiter comma delimited
            builder.append(token);
            builder.append(DELIMITER); // delimiter comma delimited
            builder.append(address);
            builder.append(DELIMITER); // delimiter comma delimited
            builder.append(validateCertificate);

            final byte[] bytesToWrite = builder.toString().getBytes(StandardCharsets.UTF_8);

            final String location = uiInfoFilePath;

            fileUtilityService.writeBytesParanoid(location, bytesToWrite);

            log.info("Wrote address={}, port={}, token, and validateCertificate={} to location={}",address, port, validateCertificate, location);
        } catch (IOException e) {
            log.error("Unable to find a file to read the address, token, and port out of due to IO, check that the file is readable?", e);
        }

        return new UIConnectionDetails(port, token, address, validateCertificate);
    }

    /**
     * checks the existing file to see if it contains the same port and address values as the ones provided
     * @return true if they both match; false otherwise
     */
    protected boolean hasUIConnectionDetails(final Integer port, final String address){
        final File marker = fileUtilityService.newFile(uiInfoFilePath);
        // A missing path or a directory gives false, so the caller writes a new file.
        if(marker.isFile()){
            final UIConnectionDetails result = getUIConnectionDetails();
            return (Objects.equals(result.getPort(), port) && Objects.equals(result.getAddress(), address));
        }
        return false;
    }

    /**
     * updates the file with the new certificate validation setting when it differs from the stored one
     */
    protected void updateCertificateValidation(final boolean certificateValidation){
        final UIConnectionDetails uiConnectionDetails = getUIConnectionDetails();
        // Skipping an unchanged flag avoids rewriting the file on repeated or no-op setting
        // events.
        if(uiConnectionDetails.getValidateCertificate() == certificateValidation){
            return;
        }
        // The stored token, port and address are passed back unchanged, so the UI's existing token
        // stays valid while only the flag changes.
        setUIConnectionDetails(uiConnectionDetails.getPort(), uiConnectionDetails.getToken(), uiConnectionDetails.getAddress(), certificateValidation);
    }
}
