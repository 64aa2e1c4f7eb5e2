// Stand-in for the host's keystore helper: opens a keystore of a type (and JCA provider) from its file,
// or, for a type not kept in a file, from the provider alone.
package com.bea.security.utils.keystore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import com.bea.common.logger.spi.LoggerSpi;

public class CSSKeyStoreFactory {
	public static boolean isFileBasedKeyStore(String type) {
		return "JKS".equalsIgnoreCase(type) || "PKCS12".equalsIgnoreCase(type) || "JCEKS".equalsIgnoreCase(type);
	}

	public static KeyStore getKeyStoreInstance(String provider, String type, String source, char[] password,
			LoggerSpi log) throws Exception {
		return load(KeyStore.getInstance(type, provider), type, source, password, log);
	}

	public static KeyStore getKeyStoreInstance(String type, String source, char[] password, LoggerSpi log)
			throws Exception {
		return load(KeyStore.getInstance(type), type, source, password, log);
	}

	private static KeyStore load(KeyStore keystore, String type, String source, char[] password, LoggerSpi log)
			throws Exception {
		if (log.isDebugEnabled()) log.debug("opening " + type + " keystore " + source);
		if (!isFileBasedKeyStore(type)) {
			keystore.load(null, password);
			return keystore;
		}
		try (InputStream in = new FileInputStream(source)) {
			keystore.load(in, password);
		}
		return keystore;
	}
}
