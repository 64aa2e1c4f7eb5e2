/*
 * Base cursor for LDAP listings: it holds a pooled connection and a search result set, steps
 * through entries on advance up to maximumToReturn (0 meaning unlimited), and on close abandons
 * pending searches and hands the connection back to the delegate. Subclasses supply getCurrentName
 * and may replace advance.
 */
package weblogic.security.providers.authentication;

import com.bea.common.logger.spi.LoggerSpi;

import java.util.Enumeration;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

import weblogic.security.providers.utils.ListerManager;

public abstract class LDAPAtnNameList implements ListerManager.Lister {

	protected LDAPConnection conn;
	protected LDAPSearchResults results;
	/**
	 * Abandoned together with results in close.
	 */
	protected LDAPSearchResults childResults;
	protected LDAPEntry currEntry;
	protected LDAPAtnDelegate delegate;
	protected int id;
	protected String cursorName;
	protected LoggerSpi log;
	protected int maximumToReturn;
	protected int currEntryNum;
	
	public LDAPAtnNameList(LDAPConnection conn,String cursorName,LDAPAtnDelegate delegate,LDAPSearchResults results, int maximumToReturn,LoggerSpi logger) {
		
		this.conn = conn;		
		id = delegate.getNextCursorId();
		// The name joins the prefix, this object's hash code and the cursor id from the delegate.
		this.cursorName =cursorName+this.hashCode()+id; 
		this.delegate = delegate;
		this.results = results;
		this.maximumToReturn = maximumToReturn;
		currEntryNum = 0;
		log = logger;
		if (log != null && log.isDebugEnabled() && results != null) {
			log.debug("Result has more elements: "+results.hasMoreElements());
		}
	}
	
	public boolean haveCurrent() {
		if (currEntry == null) {
			return false;
		}
		return true;
	}

	/**
	 * Reaching the end of the results or the limit closes the cursor and clears currEntry, so
	 * haveCurrent turns false.
	 */
	public void advance() {
		if ((results == null || !results.hasMoreElements()) || 
				(maximumToReturn != 0 && currEntryNum >= maximumToReturn)) {
			close();
			currEntry = null;
		}
		else {
			try {
				currEntry = results.next();
				// Counts entries handed out; checked against maximumToReturn on the next call.
				currEntryNum++;
			} catch (LDAPException le) {
				handleUnexpectedLDAPException(le);
			}
		}
	}
	
	/**
	 * Abandons unfinished searches first; the finally block returns the connection even if abandon
	 * fails, and nulls it so a second close does not return it twice.
	 */
	public void close() {
		try {
			if (childResults != null) {
				// abandon pending results on this connection
				if (conn != null) {
					conn.abandon(childResults);
				}
				childResults = null;
			}
			if (results != null) {
				// abandon pending results on this connection
				if (conn != null) {
					conn.abandon(results);
				}
				results = null;
			}
		} catch (LDAPException le) {
			handleUnexpectedLDAPException(le);
		} finally {
			if (conn != null) {			
				delegate.returnConnection(conn);
			}
			conn = null;
		}
	}
	
	public abstract String getCurrentName()throws LDAPException;
	/**
	 * Returns only the first string value; null when the attribute is missing or has no values.
	 */
	public String getStringAttr(LDAPEntry entry, String AttrName) {
    	
		LDAPAttribute attr = entry.getAttribute(AttrName);
    	if (attr == null) {
    		return null;
    	}
        Enumeration enumVals = attr.getStringValues();
        if (enumVals == null || !enumVals.hasMoreElements()) {
            return null;
        }
        return (String) enumVals.nextElement();
    	
    }
	
	public String getCursorName() {
		return this.cursorName;
	}
	
	/**
	 * Wraps the LDAP error in an unchecked exception, so the caller's code after this call does
	 * not run.
	 */
	protected void handleUnexpectedLDAPException(LDAPException e) {
        throw new RuntimeException(e);
	}
    
    protected String getCurrentDNName()throws LDAPException{
    	if (this.haveCurrent()) {
    		return currEntry.getDN();    		
    	} 
    	return null;
   	}   

}
