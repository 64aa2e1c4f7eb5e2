// Stand-in for the host's WS-Security UsernameToken with a password digest: the user name, the
// Base64 nonce and digest as received, and the wsu:Created time (an xsd:dateTime such as
// 2026-01-01T00:00:00Z; 0 ms when absent or not a time).
package weblogic.security;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;

public class WSUserPasswordDigest {
	private final String username;
	private final String passwordDigest;
	private final String nonce;
	private final String created;

	public WSUserPasswordDigest(String username, String passwordDigest, String nonce, String created) {
		this.username = username;
		this.passwordDigest = passwordDigest;
		this.nonce = nonce;
		this.created = created;
	}

	public String getUsername() {
		return username;
	}

	public String getCreatedString() {
		return created;
	}

	public long getCreatedTimeInMillis() {
		try {
			return created == null ? 0 : Instant.parse(created).toEpochMilli();
		} catch (DateTimeParseException e) {
			return 0;
		}
	}

	/** The nonce's bytes, or null when the token has none. */
	public byte[] getDecodedNonce() {
		return nonce == null ? null : Base64.getDecoder().decode(nonce);
	}

	public byte[] getDecodedPasswordDigest() {
		return Base64.getDecoder().decode(passwordDigest);
	}

	public String toString() {
		return "UsernameToken[" + username + ", nonce " + nonce + ", created " + created + "]";
	}
}
