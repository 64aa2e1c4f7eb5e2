// Stand-in for the host's loggable message: toString() gives the formatted message too.
package com.bea.common.logger.spi;

public interface LoggableMessageSpi {
	String getFormattedMessageBody();
}
