// Stand-in for the host's principal base: equal by type and name, and by GUID and DN where both give them.
package weblogic.security.principal;

public abstract class WLSAbstractPrincipal implements WLSPrincipal {
	private final String name;
	private final String guid;
	private final String dn;

	protected WLSAbstractPrincipal(String name, String guid, String dn) {
		this.name = name;
		this.guid = guid;
		this.dn = dn;
	}

	public String getName() {
		return name;
	}

	public String getGuid() {
		return guid;
	}

	public String getDn() {
		return dn;
	}

	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		WLSAbstractPrincipal p = (WLSAbstractPrincipal) o;
		return name.equals(p.name) && same(guid, p.guid) && same(dn, p.dn);
	}

	private static boolean same(String a, String b) {
		return a == null || b == null || a.equalsIgnoreCase(b);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name;
	}
}
