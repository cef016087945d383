/*
 * Extends ICommand without adding any members, so it serves only as a type tag.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.ICommand;

public interface IServiceCommand extends ICommand {
}
