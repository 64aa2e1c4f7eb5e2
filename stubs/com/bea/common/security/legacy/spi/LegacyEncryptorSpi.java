// Stand-in for the host's encryption service: AES-GCM under the host's key (the domain secret), with a
// fresh IV in front of each encrypted value.
package com.bea.common.security.legacy.spi;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LegacyEncryptorSpi {
	private static final int IV = 12;
	private final SecretKeySpec key;

	public LegacyEncryptorSpi(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	public byte[] encryptBytes(byte[] clear) {
		byte[] iv = new byte[IV];
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv, clear);
		byte[] out = Arrays.copyOf(iv, IV + sealed.length);
		System.arraycopy(sealed, 0, out, IV, sealed.length);
		return out;
	}

	public byte[] decryptBytes(byte[] encrypted) {
		if (encrypted == null || encrypted.length <= IV) throw new IllegalArgumentException("not an encrypted value");
		return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(encrypted, IV), Arrays.copyOfRange(encrypted, IV, encrypted.length));
	}

	private byte[] cipher(int mode, byte[] iv, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(mode, key, new GCMParameterSpec(128, iv));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": " + e, e);
		}
	}
}
