// Stand-in for the host's request context: named values.
package weblogic.security.service;

public interface ContextHandler {
	String[] getNames();

	Object getValue(String name);
}
