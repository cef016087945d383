// Stand-in for the vendor's command framework, written from its callers.
package com.ixlatra.common.command;

/**
 * A set of command names: String constants annotated with Command or RemoteCommand.
 */
public interface ICliCommandMapping {
}
