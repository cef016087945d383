package com.renrilin.service.upgrade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchListBuilder {
    /**
     * Matches digits, an optional underscore plus build digits, a dot, and an extension of three
     * or more characters. For "700000_123456.cpvpkg", group 1 is 700000 and group 3 is 123456;
     * "700000.ab" does not match.
     */
    public static final Pattern patchFilePattern = Pattern.compile("^(\\d+)(_(\\d+))?\\.(.{3,})$");
    private static final int CPVERSION_GROUP = 1; // group that contains the version number, starts with 1
    private static final int BUILD_NUMBER_GROUP = 3; // group that contains the build number, starts with 1

    /**
     * Attempt to parse the version number from a filename
     *
     * For example,
     *   for file "700000.cpvpkg", the version would be extracted as 700000
     *   for file "700000_123456.cpvpkg", the version would be extracted as 700000
     *
     * @param filename
     * @return the parsed version number or 0 if the filename did not match a known patch file pattern
     */
    public static long getVersionNumber(String filename)
    {
        Matcher matcher = patchFilePattern.matcher(filename);
        if (matcher.matches()) {
            try {
                // Digit-only text can still overflow a long, which throws here.
                return Long.parseLong(matcher.group(CPVERSION_GROUP));
            } catch (NumberFormatException e) {
                // ignore -- we thought we could so what happened?
                return 0;
            }
        }
        return 0;
    }

    /**
     * Attempt to parse the build number from a filename
     *
     * For example,
     *   for file "700000.cpvpkg", the build number would be extracted as 0
     *   for file "700000_123456.cpvpkg", the build number would be extracted as 123456
     *
     * @param filename
     * @return the parsed build number or 0 if the filename did not match a known patch file pattern
     */
    public static long getBuildNumber(String filename)
    {
        Matcher matcher = patchFilePattern.matcher(filename);
        if (matcher.matches()) {
            try {
                // Without a build part, group 3 is null, so Long.parseLong throws
                // NumberFormatException and 0 is returned.
                return Long.parseLong(matcher.group(BUILD_NUMBER_GROUP));
            } catch (NumberFormatException e) {
                // ignore -- no build number present
                return 0;
            }
        }
        return 0;
    }
}
