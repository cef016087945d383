package com.ixlatra.service.ui.http.messageHandler;

import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.service.IApiClientRuntime;

/**
 * Handles updating search messages in the following fashion:
 * - Escapes all regex characters in the search value
 * - If providing wildcard (regex) characters, breaks up regex expression and re-escapes search string
 * - Makes the search case insensitive
 * - Adds a wildcard before and after the search string to search in the middle of the string
 *
 */
public class SearchFileVersionsMessageHandler implements IRequestMessageHandler {

    @Override
    public void handle(IMessage request, IApiClientRuntime runtime) {
        final SearchFileVersionsMessage searchMsg = (SearchFileVersionsMessage) request;
        final String search = searchMsg.getSearchRegex();
        final String searchRegex = convertSearchStringToRegex(search);
        searchMsg.setSearchRegex(searchRegex);
    }

    /**
     * Worked example: "a*b?" becomes (?i).*\Qa\E.*\Qb\E.\Q\E.*, which matches anywhere and ignores
     * case. An empty search gives (?i).*\Q\E.*, which matches everything.
     */
    public static String convertSearchStringToRegex(String search) {
        final String CASE_INSENSITIVE_REGEX_PREFIX = "(?i)";
        final String SINGLE_WILDCARD_REGEX = ".";
        final String MULTI_WILDCARD_REGEX = ".*";
        final String BEGIN_QUOTE_REGEX = "\\Q";
        final String END_QUOTE_REGEX = "\\E";
        String searchRegex = search;
        // This assures that regular expression special characters are matched
        // like normal string literals by escaping the entire expression
        searchRegex = BEGIN_QUOTE_REGEX + searchRegex.replace(END_QUOTE_REGEX, END_QUOTE_REGEX + "\\\\E" + BEGIN_QUOTE_REGEX) + END_QUOTE_REGEX;
        // Completely escape interior special regex characters, but leave '*' && '?' unescaped
        searchRegex = searchRegex.replace("?", END_QUOTE_REGEX + SINGLE_WILDCARD_REGEX + BEGIN_QUOTE_REGEX);
        searchRegex = searchRegex.replace("*", END_QUOTE_REGEX + MULTI_WILDCARD_REGEX + BEGIN_QUOTE_REGEX);
        // case insensitive search anywhere in the string
        searchRegex = CASE_INSENSITIVE_REGEX_PREFIX + MULTI_WILDCARD_REGEX + searchRegex + MULTI_WILDCARD_REGEX;
        return searchRegex;
    }
}
