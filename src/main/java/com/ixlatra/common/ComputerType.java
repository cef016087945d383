package com.ixlatra.common;

/**
 * The kind of device that logs in.
 */
public enum ComputerType {
    COMPUTER
}
