// Stand-in for the vendor's alert types, written from their callers.
package com.ixlatra.common.alert;

/**
 * Introduction hint shown once the first backup runs.
 */
public class HelpIntroAlert extends AbstractAlert {

    private static final long serialVersionUID = 1L;

    public HelpIntroAlert() {
        super(HelpIntroAlert.class.getName(), 0, 0);
    }
}
