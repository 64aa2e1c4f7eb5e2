// Stand-in for the host's principal factory.
package weblogic.security.principal;

public class PrincipalFactory {
	private static final PrincipalFactory INSTANCE = new PrincipalFactory();

	public static PrincipalFactory getInstance() {
		return INSTANCE;
	}

	public WLSPrincipal createWLSUser(String name, String guid, String dn) {
		return new WLSUserImpl(name, guid, dn);
	}

	public WLSPrincipal createWLSGroup(String name) {
		return new WLSGroupImpl(name);
	}

	public WLSPrincipal createWLSGroup(String name, String guid, String dn) {
		return new WLSGroupImpl(name, guid, dn);
	}
}
