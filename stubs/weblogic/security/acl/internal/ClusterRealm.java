// Stand-in for the host's cluster realm: signs user tokens with HMAC-SHA256 under the host's secret
// (made once per process) and verifies that a token carries that signature.
package weblogic.security.acl.internal;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ClusterRealm {
	public static final ClusterRealm THE_ONE = new ClusterRealm();

	private final SecretKeySpec key;

	private ClusterRealm() {
		byte[] secret = new byte[32];
		new SecureRandom().nextBytes(secret);
		key = new SecretKeySpec(secret, "HmacSHA256");
	}

	/** The host's token for a user it has authenticated. */
	public AuthenticatedUser sign(String name) {
		return new AuthenticatedUser(name, mac(name));
	}

	/** True when the token's signature is the host's signature of its name. */
	public boolean verify(AuthenticatedUser user) {
		return user.getName() != null && user.getSignature() != null
				&& MessageDigest.isEqual(mac(user.getName()), user.getSignature());
	}

	private byte[] mac(String name) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(key);
			return mac.doFinal(name.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
