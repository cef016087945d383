/*
 * Lists the plan kinds, each paired with a test that is true only for its own constant.
 */
package com.renrilin.service.plan;

public enum PlanType {

    PERSONAL, MULTIUSER, BACKUP, SECURITY, FORENSICS;

    /**
     * For an enum, equals is an identity comparison.
     */
    public boolean isPersonal() {
        return PERSONAL.equals(this);
    }

    public boolean isMultiUser() {
        return MULTIUSER.equals(this);
    }

    public boolean isBackup() {
        return BACKUP.equals(this);
    }

    public boolean isSecurity() {
        return SECURITY.equals(this);
    }

    public boolean isForensics() {
        return FORENSICS.equals(this);
    }
}
