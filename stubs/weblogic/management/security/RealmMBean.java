// Stand-in for the host's security realm configuration.
package weblogic.management.security;

public interface RealmMBean {
	String getName();
}
