/*
 * Holds open cursors in one static concurrent map keyed by cursor name; addLister registers, the
 * static helpers look a lister up by name and delegate to it, and close both unregisters and
 * closes it.
 */
package weblogic.security.providers.utils;

import com.bea.common.security.SecurityLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import weblogic.management.utils.InvalidCursorException;

/**
 * Registry of open listers (cursors), by cursor name. A lister stays registered until it is
 * closed through close(String).
 */
public class ListerManager {

	/**
	 * A cursor over a list of results.
	 */
	public interface Lister {
		String getCursorName();

		boolean haveCurrent();

		void advance();

		void close();
	}

	private static final ConcurrentMap<String, Lister> listers = new ConcurrentHashMap<String, Lister>();

	public static String addLister(Lister lister) {
		String cursor = lister.getCursorName();
		// A lister whose name is already registered replaces the earlier one.
		listers.put(cursor, lister);
		return cursor;
	}

	public static Lister getLister(String cursor) throws InvalidCursorException {
		// A null name becomes the not-found error here, since ConcurrentHashMap rejects null keys.
		Lister lister = cursor == null ? null : listers.get(cursor);
		if (lister == null) {
			throw new InvalidCursorException(SecurityLogger.getCursorNotFound(cursor));
		}
		return lister;
	}

	public static boolean haveCurrent(String cursor) throws InvalidCursorException {
		return getLister(cursor).haveCurrent();
	}

	public static void advance(String cursor) throws InvalidCursorException {
		getLister(cursor).advance();
	}

	public static void close(String cursor) throws InvalidCursorException {
		// Looking the lister up first makes an unknown cursor throw before anything is removed;
		// removing before close means the name no longer resolves while closing runs.
		Lister lister = getLister(cursor);
		listers.remove(cursor);
		lister.close();
	}
}
