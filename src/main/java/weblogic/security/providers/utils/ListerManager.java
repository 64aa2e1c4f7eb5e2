package weblogic.security.providers.utils;

import java.util.HashMap;
import java.util.Map;

import weblogic.management.utils.InvalidCursorException;

/**
 * The registry of open cursors: each lister is registered under its cursor name until closed.
 */
public class ListerManager {

	/** A cursor over a listing, already on its first element (if any) when registered. */
	public interface Lister {
		String getCursorName();

		boolean haveCurrent();

		void advance();

		void close();
	}

	private static final Map<String, Lister> listers = new HashMap<String, Lister>();

	/** Registers the lister and returns its cursor. */
	public static synchronized String addLister(Lister lister) {
		listers.put(lister.getCursorName(), lister);
		return lister.getCursorName();
	}

	public static synchronized Lister getLister(String cursor) throws InvalidCursorException {
		Lister lister = listers.get(cursor);
		if (lister == null) {
			throw new InvalidCursorException("Invalid cursor: " + cursor);
		}
		return lister;
	}

	public static boolean haveCurrent(String cursor) throws InvalidCursorException {
		return getLister(cursor).haveCurrent();
	}

	public static void advance(String cursor) throws InvalidCursorException {
		getLister(cursor).advance();
	}

	/** Closes the lister and forgets the cursor. */
	public static void close(String cursor) throws InvalidCursorException {
		Lister lister = getLister(cursor);
		synchronized (ListerManager.class) {
			listers.remove(cursor);
		}
		lister.close();
	}
}
