// Stand-in for the host's logger interface.
package com.bea.common.logger.spi;

public interface LoggerSpi {
	boolean isDebugEnabled();

	void debug(Object message);

	void debug(Object message, Throwable t);

	void warn(Object message);

	void error(Object message);

	void error(Object message, Throwable t);
}
