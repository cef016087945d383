package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

/**
 * A step shipped inside an upgrade patch that runs in the service before the patch's upgrade
 * command.
 */
public interface IPreflight {

    void execute(CPService app);
}
