package weblogic.security.providers.authentication;

import com.bea.common.security.SecurityLogger;

import weblogic.management.utils.InvalidCursorException;
import weblogic.security.providers.utils.ListerManager;

/**
 * Cursor registry for the LDAP name lists, kept in the shared ListerManager.
 */
class LDAPAtnListerManager {

	static String addLister(LDAPAtnNameList nameList) {
		return ListerManager.addLister(nameList);
	}

	static boolean haveCurrent(String cursor) throws InvalidCursorException {
		return getNameList(cursor).haveCurrent();
	}

	static void advance(String cursor) throws InvalidCursorException {
		getNameList(cursor).advance();
	}

	static void close(String cursor) throws InvalidCursorException {
		getNameList(cursor);
		ListerManager.close(cursor);
	}

	/**
	 * An unknown cursor, or one that is not an LDAP name list, throws InvalidCursorException.
	 */
	static LDAPAtnNameList getNameList(String cursor) throws InvalidCursorException {
		ListerManager.Lister lister = ListerManager.getLister(cursor);
		if (!(lister instanceof LDAPAtnNameList)) {
			throw new InvalidCursorException(SecurityLogger.getCursorNotFound(cursor));
		}
		return (LDAPAtnNameList) lister;
	}
}
