package com.renrilin.os;

/**
 * Handed to the backup manager with its context, for keeping an eye on the mounted volumes.
 */
public class VolumeWatcher {
}
