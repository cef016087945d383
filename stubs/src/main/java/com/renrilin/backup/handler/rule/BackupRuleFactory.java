// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.handler.rule;

import com.renrilin.utils.OsPatternList;

/** The rules the backup applies per file: the file name patterns that are not compressed. */
public final class BackupRuleFactory {

    private static volatile OsPatternList noCompressionPatterns = new OsPatternList();

    private BackupRuleFactory() {
    }

    public static void initialize(OsPatternList patterns) {
        noCompressionPatterns = patterns == null ? new OsPatternList() : patterns;
    }
}
