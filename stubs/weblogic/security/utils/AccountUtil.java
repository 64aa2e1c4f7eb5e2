// Stand-in for the host's account feature switch: on when the system property
// "security.accountSearch" is "true".
package weblogic.security.utils;

public final class AccountUtil {
	public static boolean enableAccountSearch() {
		return Boolean.getBoolean("security.accountSearch");
	}
}
