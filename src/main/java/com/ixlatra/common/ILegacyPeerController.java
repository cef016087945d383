package com.ixlatra.common;

/**
 * The peer controller of the legacy messaging, as the service hands it out.
 */
public interface ILegacyPeerController {
}
