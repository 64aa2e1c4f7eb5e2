// Stand-in for the host's WS-Security UsernameToken helpers (OASIS UsernameToken Profile):
// digest = SHA-1(nonce + created + password); derived key = SHA-1 of password + salt, then SHA-1
// of the result, for the given number of iterations in all.
package com.bea.security.utils.wss;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordDigestUtils {
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	/** The raw SHA-1 digest; a null nonce or created is left out. */
	public static byte[] getPasswordDigest(byte[] nonce, String created, byte[] password) throws NoSuchAlgorithmException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		if (nonce != null) sha1.update(nonce);
		if (created != null) sha1.update(created.getBytes(UTF_8));
		sha1.update(password);
		return sha1.digest();
	}

	public static byte[] getDerivedKey(byte[] salt, int iterations, byte[] password) throws NoSuchAlgorithmException {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(password);
		sha1.update(salt);
		byte[] key = sha1.digest();
		for (int i = 1; i < iterations; i++) {
			key = sha1.digest(key);
		}
		return key;
	}

	public static boolean verifyDigest(byte[] nonce, String created, byte[] password, byte[] digest) throws NoSuchAlgorithmException {
		return MessageDigest.isEqual(getPasswordDigest(nonce, created, password), digest);
	}
}
