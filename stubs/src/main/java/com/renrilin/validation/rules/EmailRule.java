// Stand-in for the vendor's validation library, written from its callers: checks an email address.
package com.renrilin.validation.rules;

import java.util.regex.Pattern;

public class EmailRule {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+$");

    /** A local part, "@" and a domain of at least two labels; at most 254 characters. */
    public static boolean isValidEmail(final String email) {
        return email != null && email.length() <= 254 && EMAIL.matcher(email.trim()).matches();
    }
}
