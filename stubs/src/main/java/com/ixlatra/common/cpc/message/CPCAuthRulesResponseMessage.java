// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.AuthorizeRules;

/**
 * The authority's authorization rules.
 */
public class CPCAuthRulesResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1L;

    private AuthorizeRules rules;

    public CPCAuthRulesResponseMessage() {
    }

    public CPCAuthRulesResponseMessage(AuthorizeRules rules) {
        this.rules = rules;
    }

    public AuthorizeRules getRules() {
        return rules;
    }

    @Override
    public String toString() {
        return super.toString() + "[rules=" + rules + "]";
    }
}
