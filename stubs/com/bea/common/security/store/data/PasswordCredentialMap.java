// Stand-in for the host store's data object for one user/password mapping: the realm, the resource and
// the user it maps, and the remote user name and encrypted remote password. Equal by realm, resource
// and user.
package com.bea.common.security.store.data;

import java.util.Objects;

public class PasswordCredentialMap {
	private final String realmName, resourceId, userName, remoteUserName;
	private final byte[] remotePasswordEncrypted;

	public PasswordCredentialMap(String realmName, String resourceId, String userName, String remoteUserName,
			byte[] remotePasswordEncrypted) {
		this.realmName = realmName;
		this.resourceId = resourceId;
		this.userName = userName;
		this.remoteUserName = remoteUserName;
		this.remotePasswordEncrypted = remotePasswordEncrypted;
	}

	public String getRealmName() {
		return realmName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getUserName() {
		return userName;
	}

	public String getRemoteUserName() {
		return remoteUserName;
	}

	public byte[] getRemotePasswordEncrypted() {
		return remotePasswordEncrypted;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PasswordCredentialMap)) return false;
		PasswordCredentialMap m = (PasswordCredentialMap) o;
		return Objects.equals(realmName, m.realmName) && Objects.equals(resourceId, m.resourceId)
				&& Objects.equals(userName, m.userName);
	}

	public int hashCode() {
		return Objects.hash(realmName, resourceId, userName);
	}
}
