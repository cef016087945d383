/*
 * Collects JVM system property names with their values from SystemProperties.getOptional into a
 * map set as the result. A pattern from the first argument can narrow the map.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PropertyShowCommand extends ACommonCommand {

    @SuppressWarnings("unchecked")
    public void execute(CommandResult result, String... args) throws Exception {
        Map<String, String> matches = new HashMap<String, String>();
        result.setResult(matches);

        // No argument, one LangUtils.hasValue rejects, or "all" in any case means every property
        // is listed.
        boolean filter = args.length > 0 && LangUtils.hasValue(args[0])
                && !args[0].equalsIgnoreCase("all");
        // The argument is placed in the regex unquoted, so "java" becomes ".*java.*" and matches
        // "java.version", while "a.b" would also match "axb".
        Pattern pattern = filter ? Pattern.compile(".*" + args[0] + ".*") : null;

        Set<Object> keySet = System.getProperties().keySet();

        for (Object o : keySet) {
            String name = (String) o;
            String value = SystemProperties.getOptional(name);
            if (filter) {
                if (pattern.matcher(name).matches()) {
                    if ( !matches.containsKey(name)) {
                        matches.put(name, value);
                    }
                }
            } else {
                matches.put(name, value);
            }
        }
    }
}
