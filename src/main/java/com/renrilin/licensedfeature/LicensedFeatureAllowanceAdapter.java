package com.renrilin.licensedfeature;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;

import java.util.Optional;

/**
 * Reads a licensed feature allowance of the authority's response: its "feature" field names a
 * LicensedFeature. Features this agent doesn't know are skipped.
 */
final class LicensedFeatureAllowanceAdapter {

    private static final Logger log = LoggerFactory.getLogger(LicensedFeatureAllowanceAdapter.class);

    private LicensedFeatureAllowanceAdapter() {
    }

    static Optional<LicensedFeatureAllowance> fromProto(MessageOrBuilder proto) {
        Descriptors.FieldDescriptor field = proto.getDescriptorForType().findFieldByName("feature");
        if (field == null || !proto.hasField(field)) {
            log.warn("Licensed feature allowance without a feature: {}", proto);
            return Optional.empty();
        }
        Object value = proto.getField(field);
        String name = value instanceof Descriptors.EnumValueDescriptor
                ? ((Descriptors.EnumValueDescriptor) value).getName() : String.valueOf(value);
        try {
            return Optional.of(new LicensedFeatureAllowance(LicensedFeature.valueOf(name)));
        } catch (IllegalArgumentException e) {
            log.info("Ignoring unknown licensed feature {}", name);
            return Optional.empty();
        }
    }
}
