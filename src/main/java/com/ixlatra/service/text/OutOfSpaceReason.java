/*
 * Looks up display text for an out-of-space condition under the key "OutOfSpaceReason." plus the
 * stats' reason, and returns an empty string when stats is null.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;

public class OutOfSpaceReason {

    public static String getReasonText(OutOfSpaceStats stats) {
        String text = "";

        if (stats != null) {
            text = CPText.getString(OutOfSpaceReason.class.getSimpleName() + "." + stats.getReason());
        }

        return text;
    }

}
