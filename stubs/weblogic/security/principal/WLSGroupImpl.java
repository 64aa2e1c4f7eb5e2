// Stand-in for the host's group principal.
package weblogic.security.principal;

import weblogic.security.spi.WLSGroup;

public class WLSGroupImpl extends WLSAbstractPrincipal implements WLSGroup {
	public WLSGroupImpl(String name) {
		this(name, null, null);
	}

	public WLSGroupImpl(String name, String guid, String dn) {
		super(name, guid, dn);
	}
}
