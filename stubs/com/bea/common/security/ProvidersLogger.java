// Stand-in for the host's providers message catalog: logX writes the message naming its arguments.
package com.bea.common.security;

import com.bea.common.logger.internal.CatalogMessage;
import com.bea.common.logger.spi.LoggerSpi;

public class ProvidersLogger {
	private static String m(String text, Object... args) {
		return CatalogMessage.text(text, args);
	}
}
