// Stand-in for the host's key pair credential: a private key and its certificate chain.
package weblogic.security;

import java.security.Key;
import java.security.cert.Certificate;

public class KeyPairCredential {
	private final Key key;
	private final Certificate[] certificateChain;

	public KeyPairCredential(Key key, Certificate[] certificateChain) {
		this.key = key;
		this.certificateChain = certificateChain;
	}

	public Key getKey() {
		return key;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}
}
