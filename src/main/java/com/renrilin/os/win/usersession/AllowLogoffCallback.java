/*
 * JNA callback interface: native code calls its one boolean method, which WindowsUserSession
 * answers from a supplier.
 */
package com.renrilin.os.win.usersession;

import com.sun.jna.Callback;

public interface AllowLogoffCallback extends Callback {
    boolean isAllowLogoffCallback();
}
