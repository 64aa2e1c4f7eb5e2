// Stand-in for the host's domain secret: an AES key made once per process, and the encryption
// service that uses it.
package weblogic.security.internal;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import weblogic.security.internal.encryption.EncryptionService;

public class SerializedSystemIni {
	private static EncryptionService service;

	public static synchronized EncryptionService getEncryptionService() {
		if (service == null) {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				service = new EncryptionService(generator.generateKey());
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return service;
	}
}
