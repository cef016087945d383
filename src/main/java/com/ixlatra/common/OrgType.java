package com.ixlatra.common;

/**
 * The kind of organization the account belongs to.
 */
public enum OrgType {
    ENTERPRISE
}
