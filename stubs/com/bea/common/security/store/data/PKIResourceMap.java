// Stand-in for the host store's data object for one PKI mapping: realm, resource, principal (user or
// group), credential action (null for none) and type, keystore alias and encrypted alias password (null
// for a certificate). Equal by all but the alias and password.
package com.bea.common.security.store.data;

import java.util.Objects;

public class PKIResourceMap {
	private final String realmName, resourceId, principalName, credAction, credType, keystoreAlias;
	private final boolean user;
	private final byte[] aliasPasswordEncrypted;

	public PKIResourceMap(String realmName, String resourceId, String principalName, boolean user, String credAction,
			String credType, String keystoreAlias, byte[] aliasPasswordEncrypted) {
		this.realmName = realmName;
		this.resourceId = resourceId;
		this.principalName = principalName;
		this.user = user;
		this.credAction = credAction;
		this.credType = credType;
		this.keystoreAlias = keystoreAlias;
		this.aliasPasswordEncrypted = aliasPasswordEncrypted;
	}

	public String getRealmName() {
		return realmName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getPrincipalName() {
		return principalName;
	}

	public boolean isUser() {
		return user;
	}

	public String getCredAction() {
		return credAction;
	}

	public String getCredType() {
		return credType;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public byte[] getAliasPasswordEncrypted() {
		return aliasPasswordEncrypted;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PKIResourceMap)) return false;
		PKIResourceMap m = (PKIResourceMap) o;
		return Objects.equals(realmName, m.realmName) && Objects.equals(resourceId, m.resourceId)
				&& Objects.equals(principalName, m.principalName) && user == m.user
				&& Objects.equals(credAction, m.credAction) && Objects.equals(credType, m.credType);
	}

	public int hashCode() {
		return Objects.hash(realmName, resourceId, principalName, user, credAction, credType);
	}
}
