// Stand-in for the host's user name helper: shortens long names for messages.
package com.bea.common.security.utils;

public final class UsernameUtils {
	private static final int MAX = 64;

	public static String getTruncatedUsername(String name) {
		if (name == null || name.length() <= MAX) return name;
		return name.substring(0, MAX) + "...";
	}
}
