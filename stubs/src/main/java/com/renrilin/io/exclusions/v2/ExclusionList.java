// Stand-in for the vendor's exclusion-list format, written from its callers: a setting's list of exclusions, read from JSON such as {"exclusions":[{"pattern":".*/tmp/.*","regularExpression":true,"os":"linux"}]}; a pattern without "os" applies everywhere, one that is not a regular expression is taken literally.
package com.renrilin.io.exclusions.v2;

import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.List;

public class ExclusionList {

    static class Exclusion {
        String pattern;
        boolean regularExpression;
        String os;
    }

    private List<Exclusion> exclusions = new ArrayList<>();

    public OsPatternList getAsOsPatternList() {
        OsPatternList list = new OsPatternList();
        for (Exclusion e : exclusions) {
            if (e.pattern == null) {
                continue;
            }
            String p = e.regularExpression ? e.pattern : PatternList.escape(e.pattern);
            if (e.os == null) {
                list.addPattern(p);
                continue;
            }
            for (Os os : Os.values()) {
                if (os.getCode().equalsIgnoreCase(e.os) || os.name().equalsIgnoreCase(e.os)) {
                    list.getOsPatternLists().computeIfAbsent(os, o -> new PatternList()).addPattern(p);
                }
            }
        }
        return list;
    }
}
