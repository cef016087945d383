/*
 * Queries WMI for the logged-on user name and for each user profile's local path. Each query is
 * wrapped in COM initialise and uninitialise calls on the current thread. Failures are logged and
 * become empty results instead of propagating.
 */
package com.renrilin.os.win.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.WbemcliUtil;
import com.sun.jna.platform.win32.Ole32;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class WinUserInformationUtility {
	private static final Logger log = LoggerFactory.getLogger(WinUserInformationUtility.class);

	public Optional<String> getUsername() {
		try {
			initCom();
			WbemcliUtil.WmiQuery<Win32_ComputerSystem_Values> usernameQuery =
				new WbemcliUtil.WmiQuery<>("Win32_ComputerSystem", Win32_ComputerSystem_Values.class);
			WbemcliUtil.WmiResult<Win32_ComputerSystem_Values> result = usernameQuery.execute();
			// Takes the UserName of the first row. A null value makes Optional.of throw, and the
			// catch below turns that into an empty result.
			return Optional.of((String) result.getValue(Win32_ComputerSystem_Values.UserName, 0));
		} catch (Exception exception /* like com.sun.jna.platform.win32.COM.COMException */) {
			log.warnWithDebugStack("Unable to find username using WMI", exception);
			return Optional.empty();
		} finally {
			unInitCom();
		}
	}

	public Optional<String> getShortUsername() {
		Optional<String> fullUsername = getUsername();
		if (fullUsername.isEmpty()) {
			return fullUsername;
		}

		return Optional.of(StringUtils.substringAfterLast(fullUsername.get(), "\\"));
	}

	public Set<String> getUserHomeDirsForAllUsers() {
		try {
			initCom();
			WbemcliUtil.WmiQuery<Win32_UserProfile_Values> localPathQuery =
				new WbemcliUtil.WmiQuery<>("Win32_UserProfile", Win32_UserProfile_Values.class);
			WbemcliUtil.WmiResult<Win32_UserProfile_Values> result = localPathQuery.execute();
			Set<String> paths = IntStream.range(0, result.getResultCount())
				.mapToObj(i -> (String) result.getValue(Win32_UserProfile_Values.LocalPath, i))
				.collect(Collectors.toSet());
			return paths;
		} catch (COMException e) {
			log.warn("Unable to find home directories using WMI");
			return new HashSet<>();
		} finally {
			unInitCom();
		}
	}

	private void initCom() {
		// Any nonzero result counts as failure, and the thrown COMException reaches the caller's
		// catch block.
		int result = Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_MULTITHREADED).intValue();
		if (result != 0) {
			throw new COMException("unable to initialize COM");
		}
	}

	private void unInitCom() {
		Ole32.INSTANCE.CoUninitialize();
	}

	/**
	 * The constant names serve as the WMI property names to read, so they must match the WMI
	 * class's properties exactly.
	 */
	enum Win32_ComputerSystem_Values {
		UserName
	}

	enum Win32_UserProfile_Values {
		LocalPath
	}
}
