// Stand-in for the vendor's backup library class, written from its callers.
package com.renrilin.backup.handler.restoretool;

import com.renrilin.os.pipe.IPipe;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Runs the restore tools, one per user, that write restored files with that user's rights. */
public interface IRestoreToolService {

    /** Whether the tools check the user may write where they restore to. */
    AtomicBoolean writePermissionEnforcementEnabled = new AtomicBoolean(true);

    /** Takes the pipe of a tool that connected; true when its proxy was taken. */
    Boolean addRestoreToolProxy(IPipe pipe);

    /** The user's tool, or null while it is being started; {@code resultFunction} gets it once started. */
    RestoreToolProxy getRestoreToolProxy(String userName, Consumer<RestoreToolProxy> resultFunction);
}
