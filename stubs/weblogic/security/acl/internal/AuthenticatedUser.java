// Stand-in for the host's signed user token: a user name and the signature that the host
// (ClusterRealm) made over it.
package weblogic.security.acl.internal;

public class AuthenticatedUser {
	private final String name;
	private final byte[] signature;

	public AuthenticatedUser(String name, byte[] signature) {
		this.name = name;
		this.signature = signature;
	}

	public String getName() {
		return name;
	}

	public byte[] getSignature() {
		return signature;
	}
}
