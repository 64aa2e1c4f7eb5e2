// Stand-in for the host's domain encryption service: AES-GCM with the domain's secret key, each
// result the random IV followed by the cipher text.
package weblogic.security.internal.encryption;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class EncryptionService {
	private static final int IV_LENGTH = 12;
	private final SecretKey key;
	private final SecureRandom random = new SecureRandom();

	public EncryptionService(SecretKey key) {
		this.key = key;
	}

	public byte[] encryptBytes(byte[] clear) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(clear);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Throws IllegalArgumentException when the bytes were not encrypted with this key. */
	public byte[] decryptBytes(byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, IV_LENGTH));
			return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IllegalArgumentException("Not encrypted with the domain key", e);
		}
	}
}
