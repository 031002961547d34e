package com.norvabex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OS {

	private static final Pattern VERSION = Pattern.compile("^\\d+(\\.\\d+)?");

	private OS() {
	}

	/**
	 * Tells whether the system's version, from {@code os.version} ("6.1", "10.0"), is the given
	 * one or newer.
	 */
	public static boolean isVersionEqualOrNewerThan(double version) {
		Matcher matcher = VERSION.matcher(System.getProperty("os.version", ""));
		return matcher.find() && Double.parseDouble(matcher.group()) >= version;
	}
}
