// Stand-in for the host's handling of values kept either in clear or encrypted with the domain
// encryption service; an encrypted value is "{AES}" followed by the Base64 of the encrypted bytes.
package weblogic.security.internal.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.bea.common.security.legacy.spi.LegacyEncryptorSpi;

public class ClearOrEncryptedService {
	public static final String PREFIX = "{AES}";
	private final LegacyEncryptorSpi service;

	public ClearOrEncryptedService(LegacyEncryptorSpi service) {
		this.service = service;
	}

	public boolean isEncrypted(String value) {
		return value != null && value.startsWith(PREFIX);
	}

	public String encrypt(String clear) {
		return PREFIX + Base64.getEncoder().encodeToString(service.encryptBytes(clear.getBytes(StandardCharsets.UTF_8)));
	}

	/** The clear text of an encrypted value; a clear value is returned as it is. */
	public String decrypt(String value) {
		if (!isEncrypted(value)) return value;
		byte[] clear = service.decryptBytes(Base64.getDecoder().decode(value.substring(PREFIX.length())));
		return new String(clear, StandardCharsets.UTF_8);
	}
}
