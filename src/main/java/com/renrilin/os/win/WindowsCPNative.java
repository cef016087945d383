package com.renrilin.os.win;

import com.renrilin.os.ICPNative;
import com.renrilin.service.useractivity.UawCPNative;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * One JNA mapping that gathers the VSS, user-session and activity exports together with the
 * functions below.
 */
public interface WindowsCPNative extends IVssWin32Api, UserSessionCPNative, UawCPNative, Library {

	void SetLogCallbackHandler(ICPNative.LogCallbackHandler log);

	boolean IsRunningOnBattery();

	int GetBatteryCharge();

	// Network functions
	/**
	 * Check for full-cost/metered network connection.
	 *
	 * @return true if connected to a metered network, e.g. a tethered mobile connection. False otherwise.
	 */
	boolean IsMeteredNetwork();

	boolean VerifyBinary(WString client42Path, WString updater42VerifyHash);

	/**
	 * @param lpszUserName the name of the user
	 */
	int SetCurrentUserAsOwner(WString lpszUserName);

	/**
	 * The result is native memory; read it, then release it with FreePointer.
	 */
	Pointer GetAutoProxyConfigUrl(boolean plainTextResponse);

	void FreePointer(Pointer pointer);
}
