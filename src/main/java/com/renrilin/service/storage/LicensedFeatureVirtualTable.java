package com.renrilin.service.storage;

import com.renrilin.crypto.IProtectData;
import com.renrilin.engine.v3.filechain.IKeyValueStore;
import com.renrilin.licensedfeature.LicensedFeature;
import com.renrilin.licensedfeature.LicensedFeatureAllowance;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The licensed features, one protected entry per feature name under their own key prefix.
 */
class LicensedFeatureVirtualTable implements ILicensedFeaturesTable {

    private static final Logger log = LoggerFactory.getLogger(LicensedFeatureVirtualTable.class);

    private final PropertiesVirtualTable table;

    LicensedFeatureVirtualTable(IKeyValueStore db, IProtectData dataProtector) {
        this.table = new PropertiesVirtualTable(db, StorageVirtualTablePrefix.LICENSED_FEATURE, dataProtector);
    }

    @Override
    public void setLicensedFeatures(Collection<LicensedFeatureAllowance> licensedFeatures) {
        List<Pair<String, byte[]>> entries = new ArrayList<>();
        for (LicensedFeatureAllowance allowance : licensedFeatures) {
            String name = allowance.getLicensedFeature().name();
            entries.add(Pair.of(name, name.getBytes(StandardCharsets.UTF_8)));
        }
        table.setProperties(entries);
    }

    /**
     * Stored names this version doesn't know are skipped.
     */
    @Override
    public Collection<LicensedFeatureAllowance> getLicensedFeatures() {
        List<LicensedFeatureAllowance> features = new ArrayList<>();
        for (Pair<String, byte[]> entry : table.getProperties()) {
            try {
                features.add(new LicensedFeatureAllowance(LicensedFeature.valueOf(entry.getOne())));
            } catch (IllegalArgumentException e) {
                log.info("Skipping unknown stored licensed feature {}", entry.getOne());
            }
        }
        return features;
    }
}
