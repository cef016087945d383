// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * Welcome hint shown after the first sign in.
 */
public class HelpWelcomeAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpWelcomeAlert.class.getName();

    public HelpWelcomeAlert() {
        super(GUID, 0, 0);
    }
}
