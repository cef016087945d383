/*
 * Native user-session hooks: start with a logoff callback, stop, block or unblock logoff, query
 * the block state and send a logoff.
 */
package com.renrilin.os.win;

import com.renrilin.os.win.usersession.AllowLogoffCallback;
import com.sun.jna.WString;

public interface UserSessionCPNative {
	void StartUserSession(AllowLogoffCallback allowLogoffCallback);

	void StopUserSession();

	void BlockLogoff(WString reason);

	void UnblockLogoff();

	int IsLogoffBlock();

	int SendLogoff();
}
