// Stand-in for the host's principal: a name with an optional GUID and DN.
package weblogic.security.principal;

import java.security.Principal;

public interface WLSPrincipal extends Principal {
	String getGuid();

	String getDn();
}
