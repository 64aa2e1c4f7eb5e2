// Stand-in for the host's message catalogs: a message text with its arguments.
package com.bea.common.logger.internal;

import com.bea.common.logger.spi.LoggableMessageSpi;

public class CatalogMessage implements LoggableMessageSpi {
	private final String body;

	public CatalogMessage(String text, Object... args) {
		this.body = text(text, args);
	}

	/** The text followed by the arguments, e.g. "User not found: alice". */
	public static String text(String text, Object... args) {
		StringBuilder b = new StringBuilder(text);
		for (int i = 0; i < args.length; i++) {
			b.append(i == 0 ? ": " : ", ").append(args[i]);
		}
		return b.toString();
	}

	public String getFormattedMessageBody() {
		return body;
	}

	public String toString() {
		return body;
	}
}
