/*
 * Adds the flag-taking Ex variants of the version-info size and read calls to JNA's Version
 * binding, loaded from version with the default Win32 options for string and function-name
 * mapping.
 */
package com.renrilin.os.win;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Version;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

public interface Win32VersionEx extends Version {
	Win32VersionEx INSTANCE = Native.load("version", Win32VersionEx.class, W32APIOptions.DEFAULT_OPTIONS);

	int GetFileVersionInfoSizeEx(int dwFlags, String lpwstrFilename, IntByReference lpdwHandle);

	boolean GetFileVersionInfoEx(int dwFlags, String lpwstrFilename, int dwHandle, int dwLen, Pointer lpData);

}
