/*
 * Binds the logger of the native cpnative library: one call registers a Java callback that
 * receives each log line with its level, and another changes the native level.
 */
package com.renrilin.os.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;

interface MacLoggerLibrary extends Library {
	MacLoggerLibrary INSTANCE = Native.loadLibrary("cpnative", MacLoggerLibrary.class);

	interface c42_log_line_callback extends Callback {
		void apply(String line, int logLevel);
	}

	void c42_initialize_logger(c42_log_line_callback callback);

	void c42_update_log_level(int logLevel);
}
