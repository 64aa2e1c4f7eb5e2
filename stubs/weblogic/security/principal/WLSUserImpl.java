// Stand-in for the host's user principal.
package weblogic.security.principal;

import weblogic.security.spi.WLSUser;

public class WLSUserImpl extends WLSAbstractPrincipal implements WLSUser {
	public WLSUserImpl(String name) {
		this(name, null, null);
	}

	public WLSUserImpl(String name, String guid, String dn) {
		super(name, guid, dn);
	}
}
