// Stand-in for the host's logger: writes to standard error; debug is on when the system property
// "security.debug" is set.
package com.bea.common.logger.internal;

import com.bea.common.logger.spi.LoggerSpi;

public class StderrLogger implements LoggerSpi {
	private final String name;

	public StderrLogger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return System.getProperty("security.debug") != null;
	}

	public void debug(Object message) {
		if (isDebugEnabled()) write("DEBUG", message, null);
	}

	public void debug(Object message, Throwable t) {
		if (isDebugEnabled()) write("DEBUG", message, t);
	}

	public void warn(Object message) {
		write("WARN", message, null);
	}

	public void error(Object message) {
		write("ERROR", message, null);
	}

	public void error(Object message, Throwable t) {
		write("ERROR", message, t);
	}

	private void write(String level, Object message, Throwable t) {
		System.err.println("<" + level + "> <" + name + "> " + message + (t == null ? "" : " (" + t + ")"));
	}
}
