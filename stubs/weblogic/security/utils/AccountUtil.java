// Stand-in for the host's account feature switch: on when the host's configuration turns account
// search on (set at host start-up with setAccountSearch).
package weblogic.security.utils;

public final class AccountUtil {
	private static volatile boolean accountSearch;

	/** Host start-up: whether account search is on ("accountSearch" in the host configuration). */
	public static void setAccountSearch(boolean on) {
		accountSearch = on;
	}

	public static boolean enableAccountSearch() {
		return accountSearch;
	}
}
