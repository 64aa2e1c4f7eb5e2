// Stand-in for the host's domain secret: an AES key made once per process, and the encryption
// service (LegacyEncryptorSpi) that uses it.
package weblogic.security.internal;

import java.security.SecureRandom;

import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;

public class SerializedSystemIni {
	private static LegacyEncryptorSpi service;

	public static synchronized LegacyEncryptorSpi getEncryptionService() {
		if (service == null) {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			service = new LegacyEncryptorSpi(key);
		}
		return service;
	}
}
