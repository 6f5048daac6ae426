package com.dalvara.ts.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides a function to determine the OS version.
 */
public class VersionUtil {

	/** Class-logger */
	private static final Logger logger = Logger
			.getLogger(VersionUtil.class.getName());

	/**
	 * Provides the OS version numbers (major, minor).
	 * 
	 * @return int[2] or null
	 */
	public static int[] getMajorMinor() {
		String osVersion = System.getProperty("os.version");
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Checking OS-version: " + osVersion);
		}
		int[] version = new int[2];

		// A value of length 3 or less, such as "6.1", is rejected together with values that have
		// no dot.
		if (osVersion != null && osVersion.length() > 3
				&& osVersion.indexOf(".") != -1) {
			try {
				version[0] = Integer.parseInt(osVersion.substring(0, osVersion
						.indexOf(".")));

				if (osVersion.lastIndexOf(".") != osVersion.indexOf(".")) {
					// The minor part ends at the second dot, so "10.15.7.1" gives 15.
					version[1] = Integer.parseInt(osVersion.substring(osVersion
							.indexOf(".") + 1, osVersion.indexOf(".", osVersion.indexOf(".") + 1)));
				} else {
					version[1] = Integer.parseInt(osVersion.substring(osVersion
							.indexOf(".") + 1));
				}

				return version;
			} catch (NumberFormatException nfe) {
				return null;
			}
		}

		return null;
	}
}
