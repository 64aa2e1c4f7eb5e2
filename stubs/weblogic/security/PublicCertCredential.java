// Stand-in for the host's trusted certificate credential.
package weblogic.security;

import java.security.cert.Certificate;

public class PublicCertCredential {
	private final Certificate certificate;

	public PublicCertCredential(Certificate certificate) {
		this.certificate = certificate;
	}

	public Certificate getCertificate() {
		return certificate;
	}
}
